package com.cs.ui

import android.animation.Animator
import android.view.ViewTreeObserver
import androidx.activity.OnBackPressedCallback
import androidx.annotation.LayoutRes
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.cs.ui.ext.savedStateFactory

/**
 * The base of the app's screens. Animations handed to addRunningAnimation are cancelled with the
 * view, so none of them touches a view that is gone.
 */
abstract class CSFragment(@LayoutRes contentLayoutId: Int) : Fragment(contentLayoutId) {

    private val runningAnimations = mutableListOf<Animator>()

    private val backCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = onBackPressed()
    }

    /**
     * Whether back presses reach [onBackPressed] once [registerBackDispatcher] has run; off at
     * first. While off, back presses go on as if this fragment had not registered.
     */
    var isBackDispatcherEnabled: Boolean
        get() = backCallback.isEnabled
        set(value) {
            backCallback.isEnabled = value
        }

    fun addRunningAnimation(animator: Animator) {
        runningAnimations += animator
    }

    /** Sends the activity's back presses to [onBackPressed] while this fragment lives. */
    fun registerBackDispatcher() {
        requireActivity().onBackPressedDispatcher.addCallback(this, backCallback)
    }

    /** A back press while [isBackDispatcherEnabled]: the screen's own step back. */
    open fun onBackPressed() = Unit

    /** Tells [listener] each time the keyboard opens or closes while the view lives. */
    fun keyboardChanges(listener: (isOpen: Boolean) -> Unit) {
        val view = requireView()
        var open = false
        val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val isOpen = ViewCompat.getRootWindowInsets(view)?.isVisible(WindowInsetsCompat.Type.ime()) == true
            if (isOpen != open) listener(isOpen.also { open = it })
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        viewLifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) = view.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        })
    }

    /** A factory for `by viewModels { }` that hands [create] the view model's SavedStateHandle. */
    fun <VM : ViewModel> savedStateProvider(create: (SavedStateHandle) -> VM): ViewModelProvider.Factory =
        savedStateFactory(create)

    override fun onDestroyView() {
        runningAnimations.forEach(Animator::cancel)
        runningAnimations.clear()
        super.onDestroyView()
    }
}
