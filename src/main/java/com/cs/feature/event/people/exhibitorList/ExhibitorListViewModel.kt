package com.cs.feature.event.people.exhibitorList

import androidx.lifecycle.viewModelScope
import com.cs.data.Diffable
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

data class ExhibitorListItem(override val id: Int, val headerImage: String?, val icon: String?, val name: String) : Diffable<Int>

data class ExhibitorListState(val exhibitors: List<ExhibitorListItem>? = null, val uiState: UIState? = null)

/** The event's exhibitors whose name holds the search query. */
class ExhibitorListViewModel @AssistedInject constructor(
    @Assisted eventId: Int,
    eventRepository: EventRepository
) : CSViewModel<ExhibitorListState, Nothing>(ExhibitorListState()) {

    private val query = MutableStateFlow("")

    init {
        combine(eventRepository.exhibitors(eventId).get(), query) { res, query ->
            updateState { state ->
                state.copy(
                    exhibitors = res.data?.filter { it.name.contains(query, ignoreCase = true) }
                        ?.map { ExhibitorListItem(it.id, it.headerImage, it.icon, it.name) },
                    uiState = res.asUIState()
                )
            }
        }.launchIn(viewModelScope)
    }

    fun updateQuery(query: String) {
        this.query.value = query
    }

    @AssistedFactory
    interface Factory {
        fun create(eventId: Int): ExhibitorListViewModel
    }
}
