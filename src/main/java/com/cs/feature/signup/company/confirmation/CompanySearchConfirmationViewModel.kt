/*
 * Backs the confirmation screen for one company. When created, it subscribes to the company and to
 * its locations, and each flow writes its own field of the state. joinCompany stores the company
 * and the chosen location on the account, emitting Complete on success.
 */
package com.cs.feature.signup.company.confirmation

import androidx.lifecycle.viewModelScope
import com.cs.db.company.Company
import com.cs.db.location.LocationEntity
import com.cs.repository.company.CompanyRepository
import com.cs.repository.session.SessionRepository
import com.cs.ui.CSViewModel
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import timber.log.Timber

data class CompanySearchConfirmationState(val company: Company? = null, val locations: List<LocationEntity>? = null)

sealed class CompanySearchConfirmationEvent {
    object Complete : CompanySearchConfirmationEvent()
}

/** Company [companyId] with its locations, for the account to join at one of them. */
class CompanySearchConfirmationViewModel @AssistedInject constructor(
    @Assisted private val companyId: Int,
    companyRepository: CompanyRepository,
    private val sessionRepository: SessionRepository
) : CSViewModel<CompanySearchConfirmationState, CompanySearchConfirmationEvent>(CompanySearchConfirmationState()) {

    init {
        // Emissions with null data are dropped, so the last company shown stays rather than being
        // cleared. The two subscriptions run independently, and either field may arrive first.
        companyRepository.getCompany(companyId).get().mapNotNull { it.data }
            .onEach { company -> updateState { it.copy(company = company) } }
            .launchIn(viewModelScope)
        companyRepository.getLocations(companyId).get().mapNotNull { it.data }
            .onEach { locations -> updateState { it.copy(locations = locations) } }
            .launchIn(viewModelScope)
    }

    /**
     * A null locationId is still sent under the "locationId" key. A failure is only logged and
     * emits no event.
     */
    fun joinCompany(locationId: Int?) {
        viewModelScope.launch {
            sessionRepository.updateAccount("companyId" to companyId, "locationId" to locationId)
                .onSuccess { sendEvent(CompanySearchConfirmationEvent.Complete) }
                .onFailure { Timber.w(it, "Company not joined") }
        }
    }

    @AssistedFactory
    interface Factory {
        fun create(companyId: Int): CompanySearchConfirmationViewModel
    }
}
