/*
 * Defines the companies list's screen state, its one navigation event, and the row item, which
 * pairs a company with its location and whether it is picked.
 */
package com.cs.feature.company.list

import com.cs.data.Diffable
import com.cs.db.company.CompanyEntity
import com.cs.db.location.LocationEntity
import com.cs.ui.UIState

interface CompanyListContract {

    data class State(
        val query: String? = null,
        val items: List<CompanyItem> = emptyList(),
        // Null until the first pick, so a picker left without one sends no selection.
        val selectedCompanies: Set<Int>? = null,
        val lazyState: UIState = UIState.Loading
    )

    sealed class Event {
        data class ToCompany(val eventId: Int, val companyId: Int) : Event()
    }

    data class CompanyItem(val company: CompanyEntity, val location: LocationEntity?, val isSelected: Boolean) : Diffable<Int> {
        /**
         * Rows are told apart by company id.
         */
        override val id: Int get() = company.id
    }
}
