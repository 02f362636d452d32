/*
 * Sends support messages through the event repository and tracks the event message and the general
 * message in separate UI states. Both public methods share send, which sets Loading, waits for the
 * result, then sets Success or Error. A setter lambda picks which field changes, so one message's
 * progress never overwrites the other's.
 */
package com.cs.feature.event.support

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.cs.feature.event.R
import com.cs.repository.event.EventRepository
import com.cs.ui.CSViewModel
import com.cs.ui.UIState
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.launch

data class SupportState(val eventSupportState: UIState? = null, val generalSupportState: UIState? = null)

/** Messages to the event's support and to the app's support. */
class SupportViewModel @AssistedInject constructor(
    @Assisted handle: SavedStateHandle,
    private val eventRepository: EventRepository
) : CSViewModel<SupportState, Nothing>(SupportState()) {

    /**
     * Null when the handle has no eventId; event support messages then go out with a null id.
     */
    private val eventId: Int? = handle["eventId"]

    fun supportEventSupportMessage(message: String) = send(eventId, message) { state, ui -> state.copy(eventSupportState = ui) }

    /**
     * General support always passes a null event id.
     */
    fun supportGeneralSupportMessage(message: String) = send(null, message) { state, ui -> state.copy(generalSupportState = ui) }

    private fun send(eventId: Int?, message: String, set: (SupportState, UIState) -> SupportState) {
        viewModelScope.launch {
            updateState { set(it, UIState.Loading) }
            val result = eventRepository.supportMessage(eventId, message)
            // Any failed result shows the default error string. The failure itself isn't passed
            // on.
            updateState { set(it, if (result.isSuccess) UIState.Success else UIState.Error(R.string.ui_error_default)) }
        }
    }

    @AssistedFactory
    interface Factory {
        fun create(handle: SavedStateHandle): SupportViewModel
    }
}
