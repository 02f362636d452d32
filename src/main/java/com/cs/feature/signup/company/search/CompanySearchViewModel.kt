/*
 * Re-runs the company search whenever the query changes and keeps the latest results in the state.
 */
package com.cs.feature.signup.company.search

import androidx.lifecycle.viewModelScope
import com.cs.db.company.Company
import com.cs.repository.company.CompanyRepository
import com.cs.ui.CSViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach

data class CompanySearchState(val companies: List<Company>? = null)

/** The companies that match what is typed; every company before anything is. */
@OptIn(ExperimentalCoroutinesApi::class)
@HiltViewModel
class CompanySearchViewModel @Inject constructor(
    companyRepository: CompanyRepository
) : CSViewModel<CompanySearchState, Nothing>(CompanySearchState()) {

    private val query = MutableStateFlow("")

    init {
        // Searching starts with the empty query. flatMapLatest drops the previous query's flow
        // when a new query arrives, so after "abc" replaces "ab", only "abc" updates the list.
        // Null data is skipped, keeping the last list.
        query.flatMapLatest { companyRepository.searchCompanies(it).get() }
            .mapNotNull { it.data }
            .onEach { companies -> updateState { it.copy(companies = companies) } }
            .launchIn(viewModelScope)
    }

    fun updateQuery(query: String) {
        this.query.value = query
    }
}
