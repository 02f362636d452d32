package com.cs.feature.event

import androidx.lifecycle.viewModelScope
import com.cs.api.event.livestream.LiveStreamableType
import com.cs.data.AppDispatchers
import com.cs.data.Config
import com.cs.feature.event.activityFeed.PostForm
import com.cs.repository.event.EventRepository
import com.cs.repository.event.livestream.LivestreamRepository
import com.cs.repository.session.SessionRepository
import com.cs.ui.CSViewModel
import com.cs.ui.UIState
import com.cs.ui.route.Navigator
import com.cs.ui.route.NavigatorDirections
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import java.util.SortedSet
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.asFlow

/**
 * Holds navigation, profile, tab and post-upload state for one event. The starting event and
 * profile navigation lists depend on config.enableCompanies, and the init collectors then add or
 * remove items as repository data arrives.
 */
class EventViewModel @AssistedInject constructor(
    @Assisted val eventId: Int,
    config: Config,
    private val navigator: Navigator,
    private val livestreamRepository: LivestreamRepository,
    private val sessionRepository: SessionRepository,
    private val eventRepository: EventRepository,
    private val dispatchers: AppDispatchers
) : CSViewModel<EventState, EventEvents>(
    EventState(
        eventNavigationList = EventNavigationItem.defaultEventItems(config.enableCompanies),
        profileNavigationList = EventNavigationItem.defaultProfileItems(config.enableCompanies)
    )
) {

    /**
     * Each collector is launched in viewModelScope, so all of them stop when the view model is
     * cleared.
     */
    init {
        initAccount()
        initEventNavItems()
        initLivestreamNavItems()
    }

    fun selectTab(selectedTab: Int, subTab: Int = 0) {
        // The floating action tab is not a destination: choosing it sends a one-off event to show
        // the navigator bottom sheet and leaves currentTabId and subTab as they were.
        if (selectedTab == R.id.tab_fab) {
            sendEvent(EventEvents.DisplayNavigatorBottomSheet)
        } else {
            // subTab defaults to 0, so switching tabs without naming one goes back to the first
            // sub-tab.
            updateState { it.copy(currentTabId = selectedTab, subTab = subTab) }
        }
    }

    fun updateKeyboardChanges(isOpen: Boolean) {
        updateState { it.copy(isKeyboardOpen = isOpen) }
    }

    /**
     *  Navigate to the directions.
     */
    fun navigateToDirections() {
        // Reads the stored event through cached(); if the event has no location or
        // navigatableAddress() gives null, nothing is sent.
        viewModelScope.launch {
            eventRepository.event(eventId).cached()
                .location?.navigatableAddress()?.apply {
                    navigator send NavigatorDirections.Navigate(this)
                }
        }
    }

    /**
     *  Saves the user's post, then refreshes the activity feed.
     */
    fun createPost(form: PostForm) {
        // Runs on the computation dispatcher. The state goes to Loading, then to Success or Error
        // according to result.isSuccess, and the feed refresh is requested in both cases.
        viewModelScope.launch(dispatchers.computation) {
            updateState { it.copy(uiState = UIState.Loading) }
            val result = eventRepository.post(eventId, form.text, form.image, form.tags)
            if (result.isSuccess) updateState { it.copy(uiState = UIState.Success) }
            else updateState { it.copy(uiState = UIState.Error(R.string.event_post_error)) }
            sendEvent(EventEvents.RefreshActivityFeed)
            // Keeps the success or error state visible for five seconds before clearing it to
            // None.
            delay(5000)
            updateState { it.copy(uiState = UIState.None) }
        }
    }

    /** Fetch account details. */
    private fun initAccount() {
        // distinctUntilChanged on the mapped entity skips state updates when the account emits an
        // equal entity. A missing colorId becomes 0.
        sessionRepository.account
            .map { it.entity }
            .distinctUntilChanged()
            .onEach { acc ->
                updateState {
                    it.copy(
                        profile =
                        EventProfile(
                            firstName = acc.firstName,
                            lastName = acc.lastName,
                            image = acc.smallImage,
                            colorId = acc.colorId ?: 0
                        )
                    )
                }
            }
            .launchIn(viewModelScope)
    }

    /** Initialise event navigation. Add/remove a [EventNavigationItem] if the event contains a location. */
    private fun initEventNavItems() {
        // Only whether the event has a location is tracked, so the Directions item changes only
        // when that boolean flips, not on every event refresh.
        eventRepository.event(eventId).get()
            .map { it.data?.location != null }
            .distinctUntilChanged()
            .onEach { displayLocationItem ->
                updateState {
                    // The current list is copied into a sorted set so the item can be added or
                    // removed without duplicates, and the result comes back in the set's natural
                    // order.
                    it.copy(
                        eventNavigationList = it.eventNavigationList.toSortedSet().updateEventItems(
                            displayLocationItem, EventNavigationItem.Directions
                        )
                    )
                }
            }
            .launchIn(viewModelScope)
    }

    /** Initialise event navigation. Add/remove a [EventNavigationItem] if the event or session livestreams list is not empty. */
    private fun initLivestreamNavItems() {
        // The livestream lists are Rx streams, turned into flows here so they can be combined.
        val eventsLivestream =
            livestreamRepository.getLivestreams(eventId, LiveStreamableType.Event)
                .lists
                .asFlow()

        val sessionsLivestream =
            livestreamRepository.getLivestreams(eventId, LiveStreamableType.Session)
                .lists
                .asFlow()

        // combine waits until both flows have emitted once, then runs again on each emission from
        // either. Livestreams shows if either list is non-empty: 0 event streams and 2 session
        // streams still show it.
        combine(eventsLivestream, sessionsLivestream) { event, session ->
            val showLivestream = event.size > 0 || session.size > 0
            updateState {
                it.copy(
                    eventNavigationList = it.eventNavigationList.toSortedSet().updateEventItems(
                        showLivestream, EventNavigationItem.Livestreams
                    )
                )
            }
        }
            .launchIn(viewModelScope)
    }

    /** Returns a list of [EventNavigationItem]. Includes [item] if [shouldKeep] is true. */
    internal fun SortedSet<EventNavigationItem>.updateEventItems(
        shouldKeep: Boolean,
        item: EventNavigationItem
    ): List<EventNavigationItem> {
        // Mutates the receiver set. Adding an item already present, or removing one that is
        // absent, leaves the set unchanged, so repeated calls give the same list.
        if (shouldKeep) add(item) else remove(item)
        return toList()
    }

    /**
     * eventId comes from the caller of create, and the other constructor arguments come from the
     * Dagger graph.
     */
    @AssistedFactory
    interface Factory {
        fun create(eventId: Int): EventViewModel
    }
}
