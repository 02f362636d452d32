package com.cs.ui.theme

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.cs.ui.ext.convertDpToPixel
import com.google.android.material.button.MaterialButton

/** A colour theme an account picks: its background art and its light colour. */
class Theme(val id: Int, @DrawableRes val base: Int, @ColorInt val light: Int) {

    /** A rounded button background in the light colour. */
    fun getButtonBackground(context: Context): Drawable = GradientDrawable().apply {
        cornerRadius = context.convertDpToPixel(8f)
        setColor(light)
    }

    companion object {
        /** Gives [button] the art [background] in place of its tinted background. */
        fun setButtonBackground(@DrawableRes background: Int, button: MaterialButton, context: Context) {
            button.background = ContextCompat.getDrawable(context, background)
            button.backgroundTintList = null
        }
    }
}
