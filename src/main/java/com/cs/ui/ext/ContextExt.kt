/*
 * Small Context helpers for density conversion, colours and optionally tinted drawables, built on
 * ContextCompat.
 */
package com.cs.ui.ext

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

/**
 * Multiplies by the screen density, so 16dp at density 2.0 gives 32px.
 */
fun Context.convertDpToPixel(dp: Float): Float = dp * resources.displayMetrics.density

@ColorInt
fun Context.getColorCompat(@ColorRes id: Int): Int = ContextCompat.getColor(this, id)

/** The drawable [id], tinted with the colour [tint] when one is given. */
fun Context.getDrawableCompat(@DrawableRes id: Int, @ColorInt tint: Int? = null): Drawable? =
    ContextCompat.getDrawable(this, id)?.apply { tint?.let { mutate().setTint(it) } }
