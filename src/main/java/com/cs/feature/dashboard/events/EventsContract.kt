/*
 * Types shared by the events list's view model and its screen: the state it renders, the one-shot
 * navigation events that selectEvent sends, the retry action, and a row wrapper that reads name
 * and mobile flag straight from the stored event.
 */
package com.cs.feature.dashboard.events

import com.cs.db.event.EventEntity
import com.cs.ui.UIState

interface EventsContract {

    data class State(
        val query: String? = null,
        val state: UIState = UIState.Loading,
        val events: List<EventListItem> = emptyList()
    )

    sealed class Event {
        data class ToWebsite(val website: String) : Event()
        data class PromptForRegistration(val eventId: Int) : Event()
        data class ToEvent(val eventId: Int) : Event()
    }

    /** What the list asks for besides opening an event. */
    sealed class Action {
        object Retry : Action()
    }
}

data class EventListItem(val event: EventEntity) {
    val name: String get() = event.name
    val isMobileEnabled: Boolean get() = event.isMobileEnabled
}
