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
        Speakers(R.string.people_tab_speakers, ::SpeakersFragment),
        Exhibitors(R.string.people_tab_exhibitors, ::ExhibitorListFragment)
    }

    enum class SortOrder(@DrawableRes val icon: Int) {
        Ascending(R.drawable.ic_sort_ascending),
        Descending(R.drawable.ic_sort_descending)
    }

    /** A list's title row. */
    fun headerAdapter(@StringRes title: Int) =
        SingletonAdapter(listOf(title), ItemHeaderTwoLineBinding::inflate) { header, text ->
            header.title.setText(text)
            header.subtitle.isVisible = false
        }.apply { isVisible = true }
}
