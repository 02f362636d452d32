package com.cs.ui.lazy

import android.view.View
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import me.mauricee.lazyLayout.LazyLayout

/** A button that gives way to its [progress] view while its work loads. */
class LazyView(private val button: View, private val progress: View) {

    /** A [LazyLayout] state: the progress shows while LOADING, the button otherwise. */
    fun setState(state: Int) = setLoading(state == LazyLayout.LOADING)

    fun setLoading(loading: Boolean) {
        button.isInvisible = loading
        button.isEnabled = !loading
        progress.isVisible = loading
    }
}
