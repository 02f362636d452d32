/*
 * Keeps the last loaded companies in a field and rebuilds the visible rows from them in show. show
 * runs after every change: a new repository response, a new query or a toggled pick. The rows
 * therefore reflect the latest companies, query and selection together.
 */
package com.cs.feature.company.list

import androidx.lifecycle.viewModelScope
import com.cs.db.company.Company
import com.cs.feature.company.R
import com.cs.repository.company.CompanyRepository
import com.cs.ui.CSViewModel
import com.cs.ui.UIState
import com.cs.ui.asUIState
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * The event's companies whose name holds the query. A tap opens the company, or in select mode
 * adds it to (or takes it from) the selected companies.
 */
class CompanyListViewModel @AssistedInject constructor(
    @Assisted private val args: CompaniesFragmentArgs,
    companyRepository: CompanyRepository
) : CSViewModel<CompanyListContract.State, CompanyListContract.Event>(CompanyListContract.State()) {

    /**
     * Holds the last repository data. It is empty until the first response, and also when a
     * response has no data.
     */
    private var companies: List<Company> = emptyList()

    init {
        companyRepository.getEventCompanies(args.eventId).get()
            .onEach { response ->
                companies = response.data.orEmpty()
                updateState { it.copy(lazyState = response.asUIState(noDataError = UIState.Error(R.string.companies_empty))) }
                show()
            }
            .launchIn(viewModelScope)
    }

    fun setQuery(query: String) {
        updateState { it.copy(query = query) }
        show()
    }

    fun companySelected(item: CompanyListContract.CompanyItem) {
        // Outside select mode, a tap only sends the navigation event and leaves the state
        // unchanged.
        if (!args.select) return sendEvent(CompanyListContract.Event.ToCompany(args.eventId, item.id))
        updateState {
            val picked = it.selectedCompanies.orEmpty()
            // Toggles membership. With {3} selected, tapping company 3 leaves an empty set (not
            // null), and tapping 5 gives {3, 5}.
            it.copy(selectedCompanies = if (item.id in picked) picked - item.id else picked + item.id)
        }
        show()
    }

    private fun show() = updateState { state ->
        val query = state.query.orEmpty().trim()
        state.copy(items = companies.filter { it.entity.name.contains(query, ignoreCase = true) }
            .map { CompanyListContract.CompanyItem(it.entity, it.location, it.id in state.selectedCompanies.orEmpty()) })
    }

    @AssistedFactory
    interface Factory {
        fun create(args: CompaniesFragmentArgs): CompanyListViewModel
    }
}
