/*
 * Gathers the People tab's shared types. These are the page list, each page with a title and a
 * fragment constructor, and the sort order with its icon. It also holds the Filter that both list
 * pages apply to their entries, and a one-row title adapter for lists.
 */
package com.cs.feature.event.people

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.cs.feature.event.R
import com.cs.feature.event.people.exhibitorList.ExhibitorListFragment
import com.cs.feature.event.people.speakers.SpeakersFragment
import com.cs.ui.databinding.ItemHeaderTwoLineBinding
import com.cs.ui.recyclerview.adapter.SingletonAdapter

object PeopleContract {
    /** The People tab's pages. */
    enum class Tab(@StringRes val title: Int, val content: () -> Fragment) {
        /**
         * content is a constructor reference, so each call creates a new fragment.
         */
        Speakers(R.string.people_tab_speakers, ::SpeakersFragment),
        Exhibitors(R.string.people_tab_exhibitors, ::ExhibitorListFragment)
    }

    /**
     * The icon is the drawable that shows the current direction.
     */
    enum class SortOrder(@DrawableRes val icon: Int) {
        Ascending(R.drawable.ic_sort_ascending),
        Descending(R.drawable.ic_sort_descending)
    }

    /** What a page shows of its entries: the search, the companies and tags picked, and the order by name. */
    data class Filter(
        val query: String = "",
        val companies: List<Int> = emptyList(),
        val tags: List<Int> = emptyList(),
        val sortOrder: SortOrder = SortOrder.Ascending
    ) {
        /**
         * An entry is kept when four things hold. Its name must contain the query, ignoring case;
         * an empty query keeps every entry. If companies are picked, its company id must be among
         * them, so a null id fails. If tags are picked, it must share at least one of them. The
         * kept entries are then sorted by lowercased name and reversed for Descending. For
         * example, with "bob", "Alice" and "carl" and no filters, the result is Alice, bob, carl,
         * and Descending gives carl, bob, Alice.
         */
        fun <T> apply(entries: List<T>, name: (T) -> String, companyId: (T) -> Int?, tagIds: (T) -> List<Int>?): List<T> =
            entries.filter { entry ->
                name(entry).contains(query, ignoreCase = true) &&
                    (companies.isEmpty() || companyId(entry) in companies) &&
                    (tags.isEmpty() || tagIds(entry).orEmpty().any { it in tags })
            }.sortedBy { name(it).lowercase() }.let { if (sortOrder == SortOrder.Descending) it.reversed() else it }
    }

    /** A list's title row. */
    fun headerAdapter(@StringRes title: Int) =
        SingletonAdapter(listOf(title), ItemHeaderTwoLineBinding::inflate) { header, text ->
            header.title.setText(text)
            // Only the title is shown, so the second line is hidden on every bind.
            header.subtitle.isVisible = false
        }.apply { isVisible = true }
}
