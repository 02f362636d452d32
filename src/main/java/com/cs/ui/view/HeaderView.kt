/*
 * A horizontal bar built in code: a left icon, a title filling the middle, and a right icon, with
 * both icons 48dp squares. Styled attributes supply the icons and title at inflation. clicks
 * merges taps on both icons into one flow tagged Left or Right.
 */
package com.cs.ui.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.TextViewCompat
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.bumptech.glide.request.target.Target
import com.cs.ui.R
import com.cs.ui.ext.convertDpToPixel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import reactivecircus.flowbinding.android.view.clicks

/**
 * A screen's header: a left icon (back unless `app:headerLeftIcon` gives another), the title
 * (`android:text`), and a right icon that shows only when `app:headerRightIcon` gives one.
 */
class HeaderView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    enum class ClickDirection { Left, Right }

    private val leftIcon = ImageView(context)
    /**
     * Typed as View, so init casts it back to ImageView to set its drawable.
     */
    val rightIcon: View = ImageView(context)
    /**
     * Lets a Glide request load straight into the left icon, replacing the drawable set from
     * attributes.
     */
    val leftIconTarget: Target<Drawable> = DrawableImageViewTarget(leftIcon)

    /** Taps on the left or right icon, while collected. */
    val clicks: Flow<ClickDirection> =
        merge(leftIcon.clicks().map { ClickDirection.Left }, rightIcon.clicks().map { ClickDirection.Right })

    init {
        gravity = Gravity.CENTER_VERTICAL
        val size = context.convertDpToPixel(48f).toInt()
        // Padding is a quarter of the size on each side, so a 48dp box leaves 24dp for the icon.
        val padding = size / 4
        // Every attribute must be read before a.recycle(); the TypedArray can't be used after
        // that.
        val a = context.obtainStyledAttributes(attrs, R.styleable.HeaderView)
        leftIcon.setImageDrawable(
            a.getDrawable(R.styleable.HeaderView_headerLeftIcon)
                ?: ContextCompat.getDrawable(context, androidx.appcompat.R.drawable.abc_ic_ab_back_material)
        )
        leftIcon.contentDescription = context.getString(R.string.ui_header_back)
        (rightIcon as ImageView).setImageDrawable(a.getDrawable(R.styleable.HeaderView_headerRightIcon))
        // Without headerRightIcon the icon is GONE and takes no space; giving it a drawable later
        // doesn't show it by itself.
        rightIcon.isVisible = rightIcon.drawable != null
        val title = TextView(context).apply {
            TextViewCompat.setTextAppearance(this, com.google.android.material.R.style.TextAppearance_MaterialComponents_Headline6)
            text = a.getText(R.styleable.HeaderView_android_text)
        }
        a.recycle()
        leftIcon.setPadding(padding, padding, padding, padding)
        rightIcon.setPadding(padding, padding, padding, padding)
        addView(leftIcon, LayoutParams(size, size))
        // Width 0 with weight 1 makes the title fill the space left between the two icons.
        addView(title, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(rightIcon, LayoutParams(size, size))
    }
}
