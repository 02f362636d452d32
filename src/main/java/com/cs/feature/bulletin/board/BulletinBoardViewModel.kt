/*
 * Keeps the bulletins of one event in screen state. Each response the repository flow emits
 * replaces both the load state and the list, for as long as the view model's scope lives.
 */
package com.cs.feature.bulletin.board

import androidx.lifecycle.viewModelScope
import com.cs.db.event.bulletin.BulletinEntity
import com.cs.feature.bulletin.R
import com.cs.repository.bulletin.BulletinRepository
import com.cs.ui.CSViewModel
import com.cs.ui.UIState
import com.cs.ui.asUIState
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class BulletinBoardViewModel @AssistedInject constructor(
    @Assisted eventId: Int,
    bulletinRepository: BulletinRepository
) : CSViewModel<BulletinBoardViewModel.State, Unit>(State()) {

    /**
     * bulletins is null until the first response. After that it follows response.data, so it
     * becomes null again when a response carries no data.
     */
    data class State(val uiState: UIState = UIState.Loading, val bulletins: List<BulletinEntity>? = null)

    init {
        bulletinRepository.bulletins(eventId).get()
            .onEach { response ->
                updateState { it.copy(uiState = response.asUIState(noDataError = UIState.Error(R.string.bulletins_empty)), bulletins = response.data) }
            }
            .launchIn(viewModelScope)
    }

    @AssistedFactory
    interface Factory {
        fun create(eventId: Int): BulletinBoardViewModel
    }
}
