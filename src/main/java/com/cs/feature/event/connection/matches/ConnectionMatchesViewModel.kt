/*
 * Follows two repository streams for one event, accepted matches and sponsors, and folds each
 * emission into its own state field. Both collections live in viewModelScope, so they keep running
 * until the view model is cleared. refresh asks each source to reload in turn and raises
 * isRefreshing while it does.
 */
package com.cs.feature.event.connection.matches

import androidx.lifecycle.viewModelScope
import com.cs.db.account.Account
import com.cs.db.event.matches.RequestStatus
import com.cs.db.event.sponsor.SponsorEntity
import com.cs.repository.event.EventRepository
import com.cs.ui.CSViewModel
import com.cs.ui.asLazyState
import com.cs.ui.asUIState
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * MatchItem wraps the other party of a match, which may be null.
 */
object ConnectionMatchesContract {
    /** Someone the signed-in account is connected with at the event. */
    data class MatchItem(val user: Account?)
}

data class ConnectionMatchesState(
    val matches: List<ConnectionMatchesContract.MatchItem>? = null,
    val sponsors: List<SponsorEntity> = emptyList(),
    val isRefreshing: Boolean = false,
    val lazyState: Int? = null
)

/** The accepted connection requests sent to the signed-in account at the event, and its sponsors. */
class ConnectionMatchesViewModel @AssistedInject constructor(
    @Assisted eventId: Int,
    eventRepository: EventRepository
) : CSViewModel<ConnectionMatchesState, Nothing>(ConnectionMatchesState()) {

    /**
     * Each is a repository handle: get() gives the stream of results and refresh() reloads it.
     */
    private val matches = eventRepository.matches(eventId, RequestStatus.Accepted)
    private val sponsors = eventRepository.sponsors(eventId)

    init {
        matches.get()
            .onEach { res ->
                updateState {
                    // A result without data leaves matches null rather than empty, while lazyState
                    // still follows the result's status; with data, each match becomes an item
                    // built from its matcher.
                    it.copy(
                        matches = res.data?.map { match -> ConnectionMatchesContract.MatchItem(match.matcher) },
                        lazyState = res.asUIState().asLazyState()
                    )
                }
            }
            .launchIn(viewModelScope)
        // Sponsors without data become an empty list, so the sponsor section never sees null.
        sponsors.get()
            .onEach { res -> updateState { it.copy(sponsors = res.data.orEmpty()) } }
            .launchIn(viewModelScope)
    }

    /**
     * The flag clears only after both refresh calls return, with matches reloaded before sponsors.
     */
    fun refresh() {
        viewModelScope.launch {
            updateState { it.copy(isRefreshing = true) }
            matches.refresh()
            sponsors.refresh()
            updateState { it.copy(isRefreshing = false) }
        }
    }

    @AssistedFactory
    interface Factory {
        fun create(eventId: Int): ConnectionMatchesViewModel
    }
}
