/*
 * Holds the People tab's state: the pages, the search text, the picked companies and tags, and the
 * sort direction. Only the selected tab index is written to the SavedStateHandle and read back at
 * construction, so it outlives the view model; the other fields live in memory. Each page builds
 * its Filter from this state through PeopleState.filter.
 */
package com.cs.feature.event.people

import androidx.lifecycle.SavedStateHandle
import com.cs.api.tag.TagContext
import com.cs.data.Config
import com.cs.ui.CSViewModel
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject

/**
 * Many fields are nullable, and filter() turns a null list into an empty one and a null order into
 * Ascending.
 */
data class PeopleState(
    val tabs: List<PeopleContract.Tab>? = PeopleContract.Tab.values().toList(),
    val selectedTab: Int? = 0,
    val queries: Map<PeopleContract.Tab, String> = emptyMap(),
    val enableExtraFilters: Boolean? = null,
    val expandFilter: Boolean? = false,
    val selectedCompanies: List<Int>? = emptyList(),
    val selectedTags: List<Int>? = emptyList(),
    val sortOrder: PeopleContract.SortOrder? = PeopleContract.SortOrder.Ascending
) {
    /** The filter that the page [tab] applies. */
    fun filter(tab: PeopleContract.Tab) = PeopleContract.Filter(
        queries[tab].orEmpty(), selectedCompanies.orEmpty(), selectedTags.orEmpty(), sortOrder ?: PeopleContract.SortOrder.Ascending
    )
}

/** The People tab: its pages, the search every page reads, and the company, tag and sort filters. */
class PeopleViewModel @AssistedInject constructor(
    @Assisted private val handle: SavedStateHandle,
    @Assisted eventId: Int,
    config: Config
) : CSViewModel<PeopleState, Nothing>(
    PeopleState(selectedTab = handle[KEY_TAB] ?: 0, enableExtraFilters = config.enableCompanies)
) {
    /**
     * The same query is stored for every tab. For example, typing "ann" maps both Speakers and
     * Exhibitors to "ann". With null tabs, the map is empty and filter() reads "".
     */
    fun updateQuery(query: String) = updateState { state ->
        state.copy(queries = state.tabs.orEmpty().associateWith { query })
    }

    fun updateSelectedTab(position: Int) {
        // The handle is written before the state, so a restored view model reopens on the tab last
        // selected.
        handle[KEY_TAB] = position
        updateState { it.copy(selectedTab = position) }
    }

    /**
     * A null or false flag becomes true, and only true becomes false.
     */
    fun toggleExtraFilters() = updateState { it.copy(expandFilter = it.expandFilter != true) }

    /**
     * A null order is not Ascending, so it switches to Ascending.
     */
    fun toggleSortOrder() = updateState {
        it.copy(sortOrder = if (it.sortOrder == PeopleContract.SortOrder.Ascending) PeopleContract.SortOrder.Descending else PeopleContract.SortOrder.Ascending)
    }

    @Suppress("UNUSED_PARAMETER")
    fun updateTags(context: TagContext, tags: List<Int>) = updateState { it.copy(selectedTags = tags) }

    fun updateCompany(companies: List<Int>) = updateState { it.copy(selectedCompanies = companies) }

    /**
     * Only the extra filters and the sort are reset; the queries, the selected tab and the
     * expanded flag stay.
     */
    fun clear() = updateState {
        it.copy(selectedCompanies = emptyList(), selectedTags = emptyList(), sortOrder = PeopleContract.SortOrder.Ascending)
    }

    @AssistedFactory
    interface Factory {
        fun create(handle: SavedStateHandle, eventId: Int): PeopleViewModel
    }

    private companion object {
        /**
         * The tab index is saved under this key and read back under the same key in the
         * constructor.
         */
        const val KEY_TAB = "selectedTab"
    }
}
