package com.cs.feature.login.landing

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.view.isInvisible

/**
 * At the start of a cross-fade: [base] takes the background [fade] shows and covers it, and
 * [fade], underneath, takes [newGradient]; fading [base] out then shows the new one.
 */
internal fun swapListener(base: View, fade: View, newGradient: Drawable) = object : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator) {
        base.background = fade.background
        base.alpha = 1f
        base.isInvisible = false
        fade.background = newGradient
    }
}

/** Hides [view] (invisible) once the animation ends. */
internal fun hideOnEndListener(view: View) = object : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        view.isInvisible = true
    }
}
