package com.cs.ui

import android.animation.Animator
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

/**
 * The base of the app's screens. Animations handed to addRunningAnimation are cancelled with the
 * view, so none of them touches a view that is gone.
 */
abstract class CSFragment(@LayoutRes contentLayoutId: Int) : Fragment(contentLayoutId) {

    private val runningAnimations = mutableListOf<Animator>()

    fun addRunningAnimation(animator: Animator) {
        runningAnimations += animator
    }

    override fun onDestroyView() {
        runningAnimations.forEach(Animator::cancel)
        runningAnimations.clear()
        super.onDestroyView()
    }
}
