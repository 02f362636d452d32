package com.cs.ui.ext

import android.graphics.Color
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

/** A fragment-scoped view model made by [create] with a SavedStateHandle seeded with the arguments. */
inline fun <reified VM : ViewModel> Fragment.savedViewModel(noinline create: (SavedStateHandle) -> VM): Lazy<VM> =
    viewModels {
        val owner = this
        object : AbstractSavedStateViewModelFactory(owner, owner.arguments) {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T =
                create(handle) as T
        }
    }

/** Lays the screen out under a transparent status bar. */
@Suppress("DEPRECATION")
fun Fragment.makeStatusBarTransparent() {
    requireActivity().window.apply {
        statusBarColor = Color.TRANSPARENT
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }
}
