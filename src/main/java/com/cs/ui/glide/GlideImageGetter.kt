/*
 * Lets HtmlCompat.fromHtml show remote images. getDrawable returns an empty LevelListDrawable at
 * once, and Glide fills it in later; resetting the text then makes the TextView lay out again
 * around the image's new bounds.
 */
package com.cs.ui.glide

import android.graphics.drawable.Drawable
import android.graphics.drawable.LevelListDrawable
import android.text.Html
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/** Loads the images of HTML shown in [target]; each shows, at most as wide as the view, once loaded. */
class GlideImageGetter(private val target: TextView) : Html.ImageGetter {

    override fun getDrawable(source: String?): Drawable {
        val holder = LevelListDrawable()
        Glide.with(target).load(source).into(object : CustomTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                // The width is capped at the view's width, or left at the image's own width while
                // the view is unmeasured (width 0).
                val width = resource.intrinsicWidth.coerceAtMost(target.width.takeIf { it > 0 } ?: Int.MAX_VALUE)
                // The height keeps the aspect ratio: an 800x400 image in a 300 px view becomes
                // 300x150.
                val height = resource.intrinsicHeight * width / resource.intrinsicWidth.coerceAtLeast(1)
                holder.addLevel(1, 1, resource)
                holder.setBounds(0, 0, width, height)
                holder.level = 1
                target.text = target.text
            }

            override fun onLoadCleared(placeholder: Drawable?) = Unit
        })
        return holder
    }
}
