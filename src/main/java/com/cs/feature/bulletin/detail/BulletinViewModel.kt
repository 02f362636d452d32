/*
 * Follows one bulletin by id. Every emission of the repository flow copies its load state and data
 * into the screen state until the view model's scope ends.
 */
package com.cs.feature.bulletin.detail

import androidx.lifecycle.viewModelScope
import com.cs.db.event.bulletin.BulletinEntity
import com.cs.repository.bulletin.BulletinRepository
import com.cs.ui.CSViewModel
import com.cs.ui.UIState
import com.cs.ui.asUIState
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class BulletinViewModel @AssistedInject constructor(
    @Assisted bulletinId: Int,
    bulletinRepository: BulletinRepository
) : CSViewModel<BulletinViewModel.State, Unit>(State()) {

    /**
     * bulletin is null before the first response and whenever a response carries no data.
     */
    data class State(val uiState: UIState = UIState.Loading, val bulletin: BulletinEntity? = null)

    init {
        bulletinRepository.bulletin(bulletinId).get()
            .onEach { response -> updateState { it.copy(uiState = response.asUIState(), bulletin = response.data) } }
            .launchIn(viewModelScope)
    }

    @AssistedFactory
    interface Factory {
        fun create(bulletinId: Int): BulletinViewModel
    }
}
