package com.cs.ui.ext

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.animation.doOnEnd
import androidx.core.animation.doOnStart
import androidx.core.content.ContextCompat
import androidx.core.content.getSystemService
import androidx.core.text.HtmlCompat
import androidx.core.text.bold
import androidx.core.text.buildSpannedString
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import com.cs.db.account.AccountEntity
import me.mauricee.lazyLayout.LazyLayout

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

/** Shows the view and fades it in, not started. */
fun View.fadeIn(): Animator = ObjectAnimator.ofFloat(this, View.ALPHA, if (isVisible) alpha else 0f, 1f).apply {
    doOnStart { isVisible = true }
}

/** Fades the view out and then hides it (gone), not started. */
fun View.fadeOut(): Animator = ObjectAnimator.ofFloat(this, View.ALPHA, 0f).apply {
    doOnEnd { isVisible = false }
}

/** Shows the view and grows it from its current height to its full (wrap content) height, not started. */
fun View.expand(duration: Long = 250L): Animator {
    val width = (parent as? View)?.width ?: 0
    measure(
        if (width > 0) View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY) else 0,
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    )
    return animateHeight(if (isVisible) height else 0, measuredHeight, duration, true)
}

/** Shrinks the view to no height and then hides it (gone), not started. */
fun View.collapse(duration: Long = 250L): Animator = animateHeight(height, 0, duration, false)

private fun View.animateHeight(from: Int, to: Int, duration: Long, visibleAtEnd: Boolean): Animator =
    ValueAnimator.ofInt(from, to).apply {
        this.duration = duration
        addUpdateListener { animator -> updateLayoutParams { height = animator.animatedValue as Int } }
        doOnStart { isVisible = true }
        doOnEnd {
            isVisible = visibleAtEnd
            updateLayoutParams { height = ViewGroup.LayoutParams.WRAP_CONTENT }
        }
    }

fun ProgressBar.setProgressCompat(progress: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) setProgress(progress, true) else this.progress = progress
}

fun LazyLayout.setErrorIcon(@DrawableRes icon: Int) = setErrorIcon(ContextCompat.getDrawable(context, icon))

/** The SearchView of this toolbar: a menu item's action view, or a child view. */
val Toolbar.searchView: SearchView
    get() = (menu.children.mapNotNull { it.actionView } + children).firstNotNullOf { it as? SearchView }

fun EditText.showKeyboard() {
    requestFocus()
    context.getSystemService<InputMethodManager>()?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

/** Sets the text, and hides the view (gone) while the text is null or empty. */
infix fun TextView.setTextOrHide(text: CharSequence?) {
    this.text = text
    isVisible = !text.isNullOrEmpty()
}

/** Sets the text unless the user is typing in the field, or it already shows that text. */
fun EditText.setTextIfUnfocused(text: CharSequence?) {
    if (!hasFocus() && this.text.toString() != text?.toString().orEmpty()) setText(text)
}

fun String.fromHtml(imageGetter: Html.ImageGetter? = null): Spanned =
    HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY, imageGetter, null)

/** The first name in bold, one space, and the plain last name. */
fun AccountEntity.getStylizedName(): CharSequence = buildSpannedString {
    bold { append(firstName) }
    append(" ").append(lastName)
}
