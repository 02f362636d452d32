/*
 * Combines the repository's speaker stream with a filter held in a MutableStateFlow, and applies
 * the filter again whenever either emits. The kept SpeakerEntity values go into state as they are,
 * with no mapping to list items. updateFilter is the only way the filter changes.
 */
package com.cs.feature.event.people.speakers

import androidx.lifecycle.viewModelScope
import com.cs.data.fullName
import com.cs.db.event.speaker.SpeakerEntity
import com.cs.feature.event.people.PeopleContract
import com.cs.repository.event.EventRepository
import com.cs.ui.CSViewModel
import com.cs.ui.UIState
import com.cs.ui.asUIState
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn

data class SpeakersState(val speakers: List<SpeakerEntity>? = null, val uiState: UIState? = null)

/** The event's speakers that the People filter keeps, in its order. */
class SpeakersViewModel @AssistedInject constructor(
    @Assisted eventId: Int,
    eventRepository: EventRepository
) : CSViewModel<SpeakersState, Nothing>(SpeakersState()) {

    /**
     * The default filter keeps every speaker, sorted by full name, until updateFilter is called.
     */
    private val filter = MutableStateFlow(PeopleContract.Filter())

    init {
        // Search and sort use the full name, so a query can match the first or the last name. A
        // result without data leaves speakers null.
        combine(eventRepository.speakers(eventId).get(), filter) { res, filter ->
            updateState { state ->
                state.copy(
                    speakers = res.data?.let { filter.apply(it, SpeakerEntity::fullName, SpeakerEntity::companyId, SpeakerEntity::tags) },
                    uiState = res.asUIState()
                )
            }
        }.launchIn(viewModelScope)
    }

    fun updateFilter(filter: PeopleContract.Filter) {
        this.filter.value = filter
    }

    @AssistedFactory
    interface Factory {
        fun create(eventId: Int): SpeakersViewModel
    }
}
