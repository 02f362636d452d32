package com.cs.ui.lazy

import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.google.android.material.button.MaterialButton
import me.mauricee.lazyLayout.LazyLayout

/** A button that shows a spinning icon, and takes no taps, while its work loads. */
class LazyButton(private val button: MaterialButton) {

    /** A [LazyLayout] state: loading while LOADING. */
    fun setState(state: Int) = isLoading(state == LazyLayout.LOADING)

    fun isLoading(loading: Boolean) {
        button.isEnabled = !loading
        button.icon = if (loading) CircularProgressDrawable(button.context).apply { start() } else null
    }
}
