package com.cs.ui

import android.app.Activity
import android.app.PictureInPictureParams
import android.os.Build
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Picture-in-picture for the screen that asks for it: while its owner lives and [addDelegate]'s
 * check holds, leaving the app shrinks the activity into a picture.
 */
@Singleton
class PipDelegate @Inject constructor() {

    private var canEnterPip: (() -> Boolean)? = null

    fun addDelegate(owner: LifecycleOwner, canEnterPip: () -> Boolean) {
        this.canEnterPip = canEnterPip
        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                if (this@PipDelegate.canEnterPip === canEnterPip) this@PipDelegate.canEnterPip = null
            }
        })
    }

    /** The activity's user-leave hint. */
    fun onUserLeaveHint(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && canEnterPip?.invoke() == true) {
            activity.enterPictureInPictureMode(PictureInPictureParams.Builder().build())
        }
    }
}
