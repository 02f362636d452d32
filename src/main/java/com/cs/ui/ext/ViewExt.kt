package com.cs.ui.ext

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.view.ViewAnimationUtils

/** A circular reveal of this view, not started; null when the view cannot be animated (detached). */
fun View.circularReveal(
    x: Int,
    y: Int,
    startRadius: Float,
    endRadius: Float,
    onAnimationEnd: () -> Unit
): Animator? {
    if (!isAttachedToWindow) return null
    val end = onAnimationEnd
    return ViewAnimationUtils.createCircularReveal(this, x, y, startRadius, endRadius).apply {
        addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) = end()
        })
    }
}
