/*
 * Loads one company's employees once, on construction, and copies each result into the screen
 * state while viewModelScope lives; the company id is supplied through Factory.create.
 */
package com.cs.feature.company.employees

import androidx.lifecycle.viewModelScope
import com.cs.repository.company.CompanyRepository
import com.cs.ui.CSViewModel
import com.cs.ui.asUIState
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class EmployeeListViewModel @AssistedInject constructor(
    @Assisted private val companyId: Int,
    companyRepository: CompanyRepository
): CSViewModel<EmployeeListContract.State, EmployeeListContract.Event>(EmployeeListContract.State()) {

    init {
        companyRepository.getEmployees(companyId).get()
            .catch { updateState { state -> state.copy(uiState = EmployeeListContract.Error.default) } }
            .onEach { accounts ->
                updateState { state ->
                    state.copy(
                        uiState = accounts.asUIState(
                            noDataError = EmployeeListContract.Error.noData,
                            errorError = EmployeeListContract.Error.default
                        ),
                        employees = accounts.data ?: emptyList()
                    )
                }
            }
            .launchIn(viewModelScope)
    }

    @AssistedFactory
    interface Factory {
        fun create(companyId: Int): EmployeeListViewModel
    }
}
