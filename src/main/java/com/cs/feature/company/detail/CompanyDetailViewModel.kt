/*
 * Loads one company into the screen state. It takes the id from the saved-state handle and copies
 * each response's load state and data into the state.
 */
package com.cs.feature.company.detail

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.cs.db.company.Company
import com.cs.repository.company.CompanyRepository
import com.cs.ui.CSViewModel
import com.cs.ui.UIState
import com.cs.ui.asUIState
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/** The company of the host's `companyId` argument, for the host and its tabs. */
@HiltViewModel
class CompanyDetailViewModel @Inject constructor(
    handle: SavedStateHandle,
    companyRepository: CompanyRepository
) : CSViewModel<CompanyDetailViewModel.State, Unit>(State()) {

    data class State(val uiState: UIState = UIState.Loading, val company: Company? = null)

    init {
        /**
         * checkNotNull throws IllegalStateException while the view model is being built if the
         * companyId argument is absent. The screen must therefore always be opened with that
         * argument.
         */
        companyRepository.getCompany(checkNotNull(handle.get<Int>("companyId"))).get()
            .onEach { response -> updateState { it.copy(uiState = response.asUIState(), company = response.data) } }
            .launchIn(viewModelScope)
    }
}
