package com.cs.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * A screen's state [S] and its one-shot events [E].
 *
 * Events sent while nobody collects wait, and go out once the screen collects again. They go out a
 * main-loop turn later, so every collector the screen starts together gets them.
 */
abstract class CSViewModel<S, E>(initialState: S) : ViewModel() {

    private val mutableState = MutableStateFlow(initialState)
    val state: StateFlow<S> = mutableState.asStateFlow()
    val currentState: S get() = mutableState.value

    private val eventFlow = MutableSharedFlow<E>(extraBufferCapacity = 64)
    private val pending = mutableListOf<E>()
    val events: Flow<E> = eventFlow.onSubscription {
        viewModelScope.launch(Dispatchers.Main) { flushPending() }
    }

    protected fun updateState(reducer: (S) -> S) {
        mutableState.update(reducer)
    }

    protected fun sendEvent(event: E) {
        synchronized(pending) {
            if (eventFlow.subscriptionCount.value > 0 && pending.isEmpty() && eventFlow.tryEmit(event)) return
            pending += event
        }
        if (eventFlow.subscriptionCount.value > 0) viewModelScope.launch(Dispatchers.Main) { flushPending() }
    }

    private fun flushPending() {
        synchronized(pending) {
            while (pending.isNotEmpty() && eventFlow.subscriptionCount.value > 0) {
                if (!eventFlow.tryEmit(pending.first())) return
                pending.removeAt(0)
            }
        }
    }

    fun <T> watchStateValue(onState: (S) -> T): Flow<T> = state.map(onState)
}
