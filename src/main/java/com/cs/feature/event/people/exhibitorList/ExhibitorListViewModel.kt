/*
 * Combines the repository's exhibitor stream with a filter held in a MutableStateFlow. Whenever
 * either emits, the filter is applied again and the kept entities are mapped to list items.
 * updateFilter is the only way the filter changes, and setting a filter equal to the current one
 * emits nothing, since a StateFlow skips equal values.
 */
package com.cs.feature.event.people.exhibitorList

import androidx.lifecycle.viewModelScope
import com.cs.data.Diffable
import com.cs.db.event.exhibitor.ExhibitorEntity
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

/**
 * id is the Diffable key for list diffing; the other fields are what a row shows.
 */
data class ExhibitorListItem(override val id: Int, val headerImage: String?, val icon: String?, val name: String) : Diffable<Int>

data class ExhibitorListState(val exhibitors: List<ExhibitorListItem>? = null, val uiState: UIState? = null)

/** The event's exhibitors that the People filter keeps, in its order. */
class ExhibitorListViewModel @AssistedInject constructor(
    @Assisted eventId: Int,
    eventRepository: EventRepository
) : CSViewModel<ExhibitorListState, Nothing>(ExhibitorListState()) {

    /**
     * The default filter has an empty query, no companies or tags, and Ascending order, so all
     * exhibitors appear sorted by name until updateFilter is called.
     */
    private val filter = MutableStateFlow(PeopleContract.Filter())

    init {
        // combine waits for a first value from each side; the filter has one at once, so the first
        // repository result is shown directly. Missing data leaves exhibitors null, and uiState
        // still follows the result.
        combine(eventRepository.exhibitors(eventId).get(), filter) { res, filter ->
            updateState { state ->
                state.copy(
                    exhibitors = res.data?.let { filter.apply(it, ExhibitorEntity::name, ExhibitorEntity::companyId, ExhibitorEntity::tags) }
                        ?.map { ExhibitorListItem(it.id, it.headerImage, it.icon, it.name) },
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
        fun create(eventId: Int): ExhibitorListViewModel
    }
}
