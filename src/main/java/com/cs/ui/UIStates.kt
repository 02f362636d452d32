package com.cs.ui

import com.cs.data.Resource
import me.mauricee.lazyLayout.LazyLayout

/**
 * A response as a UIState: loading, an error ([errorError]), no data or an empty list
 * ([noDataError]), or success.
 */
fun <T> Resource<T>.asUIState(
    noDataError: UIState = UIState.Error(R.string.ui_error_no_data),
    errorError: UIState = UIState.Error(R.string.ui_error_default)
): UIState = when {
    isLoading -> UIState.Loading
    error != null -> errorError
    data == null || (data as? Collection<*>)?.isEmpty() == true -> noDataError
    else -> UIState.Success
}

/** The first error among [states], else loading if any loads, else success if all succeeded. */
fun combineStates(vararg states: UIState): UIState =
    states.firstOrNull { it is UIState.Error }
        ?: states.firstOrNull { it is UIState.Loading }
        ?: if (states.all { it is UIState.Success }) UIState.Success else UIState.None

/** Shows the content for None and Success, the progress for Loading, the error text for Error. */
fun LazyLayout.setUIState(state: UIState) {
    if (state is UIState.Error) errorText = context.getString(state.errorText)
    this.state = state.asLazyState()
}

fun UIState.asLazyState(): Int = when (this) {
    UIState.Loading -> LazyLayout.LOADING
    is UIState.Error -> LazyLayout.ERROR
    else -> LazyLayout.SUCCESS
}
