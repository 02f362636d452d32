/*
 * Keeps one event's pending matches in state and lets the user accept or ignore each one. Every
 * answer is sent through the repository, and then the pending list is reloaded in the same
 * coroutine. provideFactory wraps the assisted factory so the event id reaches the view model.
 */
package com.cs.feature.event.connection.requests

import androidx.lifecycle.viewModelScope
import com.cs.db.event.matches.Match
import com.cs.db.event.matches.RequestStatus
import com.cs.repository.event.EventRepository
import com.cs.ui.CSViewModel
import com.cs.ui.asLazyState
import com.cs.ui.asUIState
import com.cs.ui.ext.savedStateFactory
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * requests stays null until a result carries data; lazyState follows each result.
 */
data class ConnectionRequestsState(val requests: List<Match>? = null, val lazyState: Int? = null)

/** The pending connection requests sent to the signed-in account at the event. */
class ConnectionRequestsViewModel @AssistedInject constructor(
    @Assisted eventId: Int,
    private val eventRepository: EventRepository
) : CSViewModel<ConnectionRequestsState, Nothing>(ConnectionRequestsState()) {

    /**
     * The handle streams matches filtered to Pending, so answered requests are not part of the
     * list it serves.
     */
    private val requests = eventRepository.matches(eventId, RequestStatus.Pending)

    init {
        requests.get()
            .onEach { res -> updateState { it.copy(requests = res.data, lazyState = res.asUIState().asLazyState()) } }
            .launchIn(viewModelScope)
    }

    fun refresh() {
        viewModelScope.launch { requests.refresh() }
    }

    fun accept(match: Match) = answer(match, RequestStatus.Accepted)

    fun ignore(match: Match) = answer(match, RequestStatus.Ignored)

    /**
     * The answer carries the match id and the hash from the match's entity, and the list is
     * refreshed only after answerMatch returns.
     */
    private fun answer(match: Match, status: RequestStatus) {
        viewModelScope.launch {
            eventRepository.answerMatch(match.id, status, match.entity.hash)
            requests.refresh()
        }
    }

    @AssistedFactory
    interface Factory {
        fun create(eventId: Int): ConnectionRequestsViewModel
    }

    companion object {
        /**
         * The returned factory calls create with the event id given here.
         */
        fun provideFactory(factory: Factory, eventId: Int) = savedStateFactory { factory.create(eventId) }
    }
}
