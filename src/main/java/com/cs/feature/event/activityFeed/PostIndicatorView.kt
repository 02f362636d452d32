package com.cs.feature.event.activityFeed

import android.view.View
import com.cs.feature.event.R
import com.google.android.material.snackbar.Snackbar

/** A bar at the foot of the event screen telling how the last post went. */
class PostIndicatorView private constructor(private val snackbar: Snackbar) {

    val isShownOrQueued: Boolean get() = snackbar.isShownOrQueued

    fun show() = snackbar.show()

    fun dismiss() = snackbar.dismiss()

    /** 1 = posting, 2 = posted, -1 = failed. */
    fun setState(state: Int) {
        snackbar.setText(
            when (state) {
                1 -> R.string.event_post_loading
                2 -> R.string.event_post_success
                else -> R.string.event_post_error
            }
        )
    }

    companion object {
        fun make(view: View) = PostIndicatorView(Snackbar.make(view, R.string.event_post_loading, Snackbar.LENGTH_INDEFINITE))
    }
}
