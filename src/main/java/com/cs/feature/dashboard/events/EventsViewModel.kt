/*
 * Loads the account's events once on creation, keeps the type-filtered, date-sorted list in
 * memory, and derives the shown list from it whenever the query changes. load fills all and then
 * calls show; query stores the text and calls show again, so filtering never refetches.
 * selectEvent turns a tapped row into exactly one navigation event, and Retry simply repeats load.
 */
package com.cs.feature.dashboard.events

import androidx.lifecycle.viewModelScope
import com.cs.data.Config
import com.cs.db.event.EventEntity
import com.cs.db.event.EventType
import com.cs.db.event.toEntity
import com.cs.feature.dashboard.R
import com.cs.repository.event.EventRepository
import com.cs.repository.registration.RegistrationRepository
import com.cs.repository.session.SessionRepository
import com.cs.ui.CSViewModel
import com.cs.ui.UIState
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import timber.log.Timber

/** The events of [EventsFragmentArgs.eventType], those whose name holds the query. */
class EventsViewModel @AssistedInject constructor(
    @Assisted private val args: EventsFragmentArgs,
    private val sessionRepository: SessionRepository,
    private val eventRepository: EventRepository,
    private val registrationRepository: RegistrationRepository,
    private val config: Config
) : CSViewModel<EventsContract.State, EventsContract.Event>(EventsContract.State()) {

    /**
     * Events after the type filter and date sort but before the name query; empty until the first
     * successful load, and left as it was when a later load fails.
     */
    private var all: List<EventListItem> = emptyList()

    init {
        load()
    }

    fun query(query: String) {
        updateState { it.copy(query = query) }
        show()
    }

    fun onAction(action: EventsContract.Action) {
        when (action) {
            EventsContract.Action.Retry -> load()
        }
    }

    fun selectEvent(event: EventListItem) {
        val entity = event.event
        sendEvent(
            when {
                // Checks run in order: an event not enabled for mobile goes to the web page even
                // if registered; otherwise registered events, or ones closed to registration, open
                // directly, and only the rest prompt for registration.
                !entity.isMobileEnabled -> EventsContract.Event.ToWebsite(config.eventWebsite(entity))
                entity.isRegistered || !entity.allowRegistrations -> EventsContract.Event.ToEvent(entity.id)
                else -> EventsContract.Event.PromptForRegistration(entity.id)
            }
        )
    }

    private fun load() {
        updateState { it.copy(state = UIState.Loading) }
        viewModelScope.launch {
            all = try {
                val accountId = sessionRepository.account.first().id
                // A Registered type keeps only events the account has a registration for; any
                // other type keeps the public ones. Results are ordered by startDate, earliest
                // first.
                loadEvents(eventRepository, registrationRepository, accountId)
                    .filter { if (args.eventType == EventType.Registered) it.isRegistered else it.isPublic }
                    .sortedBy { it.startDate }
                    .map(::EventListItem)
            } catch (e: Exception) {
                Timber.w(e)
                updateState { it.copy(state = UIState.Error(R.string.events_error)) }
                // Skipping show here keeps the error state instead of overwriting it with the
                // empty or success state.
                return@launch
            }
            show()
        }
    }

    private fun show() {
        // A null or blank query trims to empty, and every name contains the empty string, so all
        // events are shown.
        val query = currentState.query.orEmpty().trim()
        val events = all.filter { it.name.contains(query, ignoreCase = true) }
        updateState {
            // No matches is reported as the empty error even when events exist; if a query arrives
            // before load finishes, all is still empty, so this state shows until load's own show
            // runs.
            it.copy(events = events, state = if (events.isEmpty()) UIState.Error(R.string.events_empty) else UIState.Success)
        }
    }

    @AssistedFactory
    interface Factory {
        fun create(args: EventsFragmentArgs): EventsViewModel
    }
}

/** Every event, marked registered when the account holds a registration for it. */
internal suspend fun loadEvents(
    eventRepository: EventRepository,
    registrationRepository: RegistrationRepository,
    accountId: Int
): List<EventEntity> {
    val registered = registrationRepository.registrations(accountId).cached().map { it.entity.eventId }.toSet()
    return eventRepository.events().cached().map { it.toEntity(isRegistered = it.id in registered) }
}

/** The event's page on the web, for events the app does not open. */
internal fun Config.eventWebsite(event: EventEntity) = "${apiBaseUrl}events/${event.id}"
