/*
 * Draws a profile placeholder: the theme drawable clipped to an oval that fills the bounds, with
 * the profile's initials centred over it in bold white. The art and the initials are worked out
 * once, at construction. The text size is recomputed from the bounds on each draw. The intrinsic
 * size is 64dp converted to pixels.
 */
package com.cs.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.cs.ui.ext.convertDpToPixel

/** A round picture for a profile without one: the theme art [base] with the profile's initials. */
class ProfileDrawable(profile: Profile, @DrawableRes base: Int, context: Context) : Drawable() {

    interface Profile {
        val firstName: String
        val lastName: String
    }

    private val art = ContextCompat.getDrawable(context, base)
    /**
     * One letter from each name, uppercased; an empty name adds nothing, so first "sam" and last
     * "" gives "S".
     */
    private val initials = "${profile.firstName.take(1)}${profile.lastName.take(1)}".uppercase()
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }
    private val size = context.convertDpToPixel(64f).toInt()

    override fun draw(canvas: Canvas) {
        val r = bounds
        canvas.save()
        canvas.clipPath(Path().apply { addOval(r.left.toFloat(), r.top.toFloat(), r.right.toFloat(), r.bottom.toFloat(), Path.Direction.CW) })
        art?.bounds = r
        art?.draw(canvas)
        canvas.restore()
        // The text scales with the bounds: bounds 160px tall give 64px text.
        textPaint.textSize = r.height() / 2.5f
        // Ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline down until the glyphs sit centred on the middle.
        canvas.drawText(initials, r.exactCenterX(), r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint)
    }

    override fun getIntrinsicWidth() = size

    override fun getIntrinsicHeight() = size

    override fun setAlpha(alpha: Int) {
        textPaint.alpha = alpha
        art?.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        textPaint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
