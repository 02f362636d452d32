/*
 * Watches the account's registrations and splits each emitted list around the current time into
 * the four groups the adapter shows. The account id is read once; if that fails, the screen shows
 * an error and nothing is watched. Every later emission recomputes all the groups from scratch.
 */
package com.cs.feature.dashboard.registrations

import androidx.lifecycle.viewModelScope
import com.cs.db.registration.Registration
import com.cs.feature.dashboard.R
import com.cs.repository.registration.RegistrationRepository
import com.cs.repository.session.SessionRepository
import com.cs.ui.CSViewModel
import com.cs.ui.UIState
import com.cs.ui.asUIState
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.threeten.bp.LocalDateTime
import timber.log.Timber

/**
 * The account's registrations, split by their event's date: the next one and the other upcoming
 * ones (active), the latest past one and the older ones (inactive).
 */
@HiltViewModel
class RegistrationsViewModel @Inject constructor(
    sessionRepository: SessionRepository,
    registrationRepository: RegistrationRepository
) : CSViewModel<RegistrationsViewModel.State, Unit>(State()) {

    data class State(
        val state: UIState = UIState.Loading,
        val mostRecentRegistration: Registration? = null,
        val mostRecentArchivedRegistration: Registration? = null,
        val activeRegistrations: List<Registration> = emptyList(),
        val inactiveRegistrations: List<Registration> = emptyList(),
        val registrations: List<Registration> = emptyList()
    )

    init {
        viewModelScope.launch {
            val accountId = runCatching { sessionRepository.account.first().id }.onFailure(Timber::w).getOrNull()
                ?: return@launch updateState { it.copy(state = UIState.Error(R.string.registrations_error)) }
            registrationRepository.registrations(accountId).get().collect { response ->
                val all = response.data.orEmpty().sortedBy { it.entity.eventDate }
                // Sorted by event date, earliest first, then split: a registration dated now or
                // later is active. Example with D1 < D2 < now < D3 < D4: next is D3, upcoming
                // [D4], latest past D2, older past [D1].
                val (active, past) = all.partition { it.entity.eventDate >= LocalDateTime.now() }
                updateState {
                    // Older past registrations are reversed so they list newest first, while
                    // upcoming ones stay soonest first; missing data maps to the empty message
                    // through noDataError.
                    it.copy(
                        state = response.asUIState(noDataError = UIState.Error(R.string.registrations_empty)),
                        mostRecentRegistration = active.firstOrNull(),
                        mostRecentArchivedRegistration = past.lastOrNull(),
                        activeRegistrations = active.drop(1),
                        inactiveRegistrations = past.dropLast(1).reversed(),
                        registrations = all
                    )
                }
            }
        }
    }
}
