// Stand-in for the TextDrawable library, which no registry here serves: a shape in one colour with
// a short text on it, built through the calls the app makes. Written from the app's calls only.
package com.amulyakhare.textdrawable

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.graphics.drawable.shapes.RectShape

class TextDrawable private constructor(private val text: String, color: Int, bold: Boolean, round: Boolean, textColor: Int) :
    ShapeDrawable(if (round) OvalShape() else RectShape()) {

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = textColor
        textAlign = Paint.Align.CENTER
        isFakeBoldText = bold
    }

    init {
        paint.color = color
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        textPaint.textSize = bounds.height() / 2f
        canvas.drawText(text, bounds.exactCenterX(), bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint)
    }

    class Builder {
        private var bold = false
        private var round = false
        private var textColor = Color.WHITE
        private var upperCase = false

        fun beginConfig() = this
        fun bold() = apply { bold = true }
        fun endConfig() = this
        fun round() = apply { round = true }
        fun textColor(color: Int) = apply { textColor = color }
        fun toUpperCase() = apply { upperCase = true }
        fun build(text: String, color: Int) = TextDrawable(if (upperCase) text.uppercase() else text, color, bold, round, textColor)
        fun buildRound(text: String, color: Int) = round().build(text, color)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
