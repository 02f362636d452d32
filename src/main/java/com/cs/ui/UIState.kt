package com.cs.ui

import androidx.annotation.StringRes

/** What a part of a screen shows: nothing yet, a load under way, its content, or an error. */
sealed class UIState {
    object None : UIState()
    object Loading : UIState()
    object Success : UIState()
    data class Error(@StringRes val errorText: Int) : UIState()

    fun isLoading(): Boolean = this is Loading

    fun asError(): Error? = this as? Error
}
