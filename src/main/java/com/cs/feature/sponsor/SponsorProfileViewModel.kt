/*
 * Loads one sponsor of an event from the repository and copies each response into screen state.
 * The request is made once at construction, and init collects its flow in viewModelScope. refresh
 * asks that same request to reload, and the results arrive through the same collector.
 */
package com.cs.feature.sponsor

import androidx.lifecycle.viewModelScope

import com.cs.repository.event.sponsor.SponsorRepository
import com.cs.ui.CSViewModel
import com.cs.ui.asUIState

import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject

import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class SponsorProfileViewModel @AssistedInject constructor(
    @Assisted("event") eventId: Int,
    @Assisted("sponsor") sponsorId: Int,
    sponsorRepository: SponsorRepository
) : CSViewModel<SponsorProfileContract.State, SponsorProfileContract.Event>(SponsorProfileContract.State()) {

    /**
     * Kept as one object so that get() and refresh() act on the same request.
     */
    private val request = sponsorRepository.getSponsor(eventId, sponsorId)

    init {
        request.get()
            .onEach { response ->
                updateState {
                    // data may be null, for example before the first load, and the fragment
                    // filters such values out.
                    it.copy(uiState = response.asUIState(), data = response.data)
                }
            }
            .launchIn(viewModelScope)
    }

    fun refresh() {
        // Launched so the caller returns at once, and cancelled when the view model is cleared.
        viewModelScope.launch {
            request.refresh()
        }
    }

    @AssistedFactory
    interface Factory {
        /**
         * The "event" and "sponsor" names tell apart the two Int parameters and must match the
         * constructor.
         */
        fun create(@Assisted("event") eventId: Int, @Assisted("sponsor") sponsorId: Int): SponsorProfileViewModel
    }
}
