/*
 * Loads one event into the state and registers the signed-in account for it on request. register
 * runs the account read and the registration in one chain, so a failure in either ends in the same
 * error state. A success sends ToEvent for the fragment to navigate. isRegistering is set before
 * the work and cleared after it on both paths.
 */
package com.cs.feature.dashboard.events

import androidx.lifecycle.viewModelScope
import com.cs.db.event.EventEntity
import com.cs.feature.dashboard.R
import com.cs.repository.event.EventRepository
import com.cs.repository.registration.RegistrationRepository
import com.cs.repository.session.SessionRepository
import com.cs.ui.CSViewModel
import com.cs.ui.UIState
import com.cs.ui.asUIState
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import timber.log.Timber

/** An event the account may register for; [register] registers it and then opens the event. */
class EventRegistrationViewModel @AssistedInject constructor(
    @Assisted eventId: Int,
    eventRepository: EventRepository,
    private val registrationRepository: RegistrationRepository,
    private val sessionRepository: SessionRepository
) : CSViewModel<EventRegistrationViewModel.State, EventRegistrationViewModel.Event>(State()) {

    data class State(val uiState: UIState = UIState.Loading, val event: EventEntity? = null, val isRegistering: Boolean = false)

    sealed class Event {
        data class ToEvent(val eventId: Int) : Event()
    }

    init {
        eventRepository.event(eventId).get()
            .onEach { response -> updateState { it.copy(uiState = response.asUIState(), event = response.data?.entity) } }
            .launchIn(viewModelScope)
    }

    fun register() {
        // Taps before the event has loaded, or while a registration is running, do nothing.
        val event = currentState.event ?: return
        if (currentState.isRegistering) return
        updateState { it.copy(isRegistering = true) }
        viewModelScope.launch {
            runCatching { sessionRepository.account.first() }
                .mapCatching { registrationRepository.register(event, it.entity).getOrThrow() }
                .onSuccess { sendEvent(Event.ToEvent(event.id)) }
                .onFailure {
                    Timber.w(it)
                    // The error replaces the screen's load state, so the fragment's lazy view
                    // receives an error state instead of the loaded event.
                    updateState { state -> state.copy(uiState = UIState.Error(R.string.event_registration_error)) }
                }
            updateState { it.copy(isRegistering = false) }
        }
    }

    @AssistedFactory
    interface Factory {
        fun create(eventId: Int): EventRegistrationViewModel
    }
}
