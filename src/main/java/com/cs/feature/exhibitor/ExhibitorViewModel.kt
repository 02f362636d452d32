/*
 * Loads one exhibitor into state and turns the screen's actions into one-off events: showing the
 * booth, opening the deal link, or emailing the exhibitor. ExhibitorState works out its display
 * values from the entity on each read, so they follow whichever exhibitor was last stored.
 * claimDeal and contact do nothing before the exhibitor loads, or when their field is null.
 */
package com.cs.feature.exhibitor

import androidx.lifecycle.viewModelScope
import com.cs.db.event.exhibitor.ExhibitorEntity
import com.cs.repository.event.EventRepository
import com.cs.ui.CSViewModel
import com.cs.ui.ext.savedStateFactory
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach

/** An exhibitor; its booth can be joined while it has staff, and it can be emailed when it has an address. */
data class ExhibitorState(val exhibitor: ExhibitorEntity? = null) {
    val name get() = exhibitor?.name
    val logo get() = exhibitor?.icon
    /**
     * The count is 0 when there is no exhibitor or its staff list is null, so join stays disabled.
     */
    val staffs get() = exhibitor?.staff.orEmpty().size
    val isJoinEnabled get() = staffs >= 1
    /**
     * A blank email counts the same as no email.
     */
    val isContactEnabled get() = !exhibitor?.email.isNullOrBlank()
}

sealed class ExhibitorEvent {
    object DisplayBooth : ExhibitorEvent()
    data class ToLink(val url: String) : ExhibitorEvent()
    data class Contact(val email: String) : ExhibitorEvent()
}

class ExhibitorViewModel @AssistedInject constructor(
    @Assisted("event") eventId: Int,
    @Assisted("exhibitor") exhibitorId: Int,
    eventRepository: EventRepository
) : CSViewModel<ExhibitorState, ExhibitorEvent>(ExhibitorState()) {

    init {
        eventRepository.exhibitor(eventId, exhibitorId).get().mapNotNull { it.data }
            .onEach { exhibitor -> updateState { it.copy(exhibitor = exhibitor) } }
            .launchIn(viewModelScope)
    }

    fun claimDeal() {
        currentState.exhibitor?.dealUrl?.let { sendEvent(ExhibitorEvent.ToLink(it)) }
    }

    fun contact() {
        currentState.exhibitor?.email?.let { sendEvent(ExhibitorEvent.Contact(it)) }
    }

    /**
     * Sends DisplayBooth whatever the state; it doesn't read isJoinEnabled.
     */
    fun joinBooth() = sendEvent(ExhibitorEvent.DisplayBooth)

    @AssistedFactory
    interface Factory {
        fun create(@Assisted("event") eventId: Int, @Assisted("exhibitor") exhibitorId: Int): ExhibitorViewModel
    }

    /**
     * Wraps factory.create for the two ids in savedStateFactory, so callers can pass the result
     * wherever a view model factory is expected.
     */
    companion object {
        fun provideFactory(factory: Factory, eventId: Int, exhibitorId: Int) =
            savedStateFactory { factory.create(eventId, exhibitorId) }
    }
}
