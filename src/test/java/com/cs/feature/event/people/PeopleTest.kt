/*
 * Tests event 1's People tab, whose pager shows speakers on page 0 and exhibitors on page 1. The
 * tab has a toolbar search box and a filter panel with company, tag and sort controls. listed
 * reads back the names a page shows, and openFilter opens the tab with the panel up, so tests
 * compare whole lists against slices of people. A filter chosen in the panel applies to both pages
 * at once. Leaving the company picker returns to the event graph with the chosen filter kept.
 */
package com.cs.feature.event.people

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.allViews
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import androidx.viewpager2.widget.ViewPager2
import com.cs.feature.event.EventTests.openEvent
import com.cs.feature.event.R
import com.cs.feature.event.people.exhibitorList.ExhibitorListFragment
import com.cs.feature.event.people.speakers.SpeakerFragment
import com.cs.feature.event.people.speakers.SpeakersFragment
import com.cs.ui.ext.searchView
import com.galsalix.pmbc.AppTest.await
import com.galsalix.pmbc.AppTest.currentFragment
import com.galsalix.pmbc.AppTest.graph
import com.galsalix.pmbc.AppTest.shows
import com.galsalix.pmbc.AppTest.tap
import com.galsalix.pmbc.AppTest.view
import com.galsalix.pmbc.AppTest.waitUntil
import com.galsalix.pmbc.Backend
import com.galsalix.pmbc.MainActivity
import com.google.android.material.button.MaterialButton
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PeopleTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = Backend()
    }

    @Test
    fun searchesPagesFiltersAndOpensASpeaker() {
        val app = openEvent()
        app.tap(R.id.tab_people)
        waitUntil { app.shows("Alan Turing") && app.shows("Katherine Johnson") }
        app.onActivity { app.view<ViewPager2>(R.id.people_pager).currentItem = 1 }
        waitUntil { app.shows("Loom Works") }
        app.onActivity { app.view<ViewPager2>(R.id.people_pager).currentItem = 0 }

        app.onActivity { app.view<Toolbar>(R.id.people_header).menu.performIdentifierAction(R.id.action_filter, 0) }
        waitUntil { app.view<android.view.View>(R.id.people_filter).isShown }
        // Keeps the sort button's icon object, so the wait below can tell by identity that the tap
        // put in a different drawable.
        val ascending = app.view<MaterialButton>(R.id.people_filter_sort).icon
        app.tap(R.id.people_filter_sort)
        waitUntil { app.view<MaterialButton>(R.id.people_filter_sort).icon !== ascending }

        // Setting the query without submitting is enough to filter, and kath keeps only Katherine
        // Johnson.
        app.onActivity { app.view<Toolbar>(R.id.people_header).searchView.setQuery("kath", false) }
        waitUntil { !app.shows("Alan Turing") && app.shows("Katherine Johnson") }
        app.tap("Katherine Johnson")
        waitUntil { app.currentFragment() is SpeakerFragment && app.shows("Flight engineer") }
        assertFalse(app.view<android.view.View>(R.id.speaker_bio).isShown)
        assertTrue(app.shows("Katherine Johnson"))
    }

    /**
     * Serves both as the set of row texts that count and as the default order. The first two are
     * speakers on page 0 and the last two are exhibitors on page 1.
     */
    private val people = listOf("Alan Turing", "Katherine Johnson", "Engine Hall", "Loom Works")

    /** The names that the People page [page] lists, in its order. */
    private fun ActivityScenario<MainActivity>.listed(page: Int): List<String> {
        // Switches without animation, so the fragment awaited next is the one for the requested
        // page.
        onActivity { view<ViewPager2>(R.id.people_pager).setCurrentItem(page, false) }
        val list = await(if (page == 0) SpeakersFragment::class.java else ExhibitorListFragment::class.java)
            .requireView().findViewById<RecyclerView>(R.id.people_page_list)
        // Only positions with a bound view holder are read; mapNotNull drops the rest, so a row
        // not laid out is missing from the result. In each row only TextViews whose text is one of
        // people are kept. For example, page 0 unfiltered gives [Alan Turing, Katherine Johnson].
        return (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
            .flatMap { row -> row.allViews.filterIsInstance<TextView>().map { it.text.toString() }.filter { it in people }.toList() }
    }

    /** Event 1's People tab with its filter panel opened. */
    private fun openFilter() = openEvent().also { app ->
        app.tap(R.id.tab_people)
        // The list must have loaded before the filter action is fired from the toolbar menu.
        waitUntil { app.shows("Alan Turing") }
        app.onActivity { app.view<Toolbar>(R.id.people_header).menu.performIdentifierAction(R.id.action_filter, 0) }
    }

    @Test
    fun companyTagAndSortFiltersApplyToBothPages() {
        val app = openFilter()
        listOf(
            Triple(R.id.people_filter_company, "Difference Works", listOf("Katherine Johnson", "Engine Hall")),
            Triple(R.id.people_filter_tags, "Design", listOf("Alan Turing", "Loom Works"))
        ).forEach { (filter, pick, shown) ->
            waitUntil { app.view<View>(R.id.people_filter).isShown }
            // Before a pick the filter button has no icon; the count badge is expected only once a
            // value is chosen.
            assertEquals(null, app.view<MaterialButton>(filter).icon)
            app.tap(filter)
            app.tap(pick)
            app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // The count badge has room to show its number.
            waitUntil { app.graph() == R.id.event_graph && app.view<MaterialButton>(filter).icon?.bounds?.isEmpty == false }
            // shown is split by page. For the company Difference Works, take(1) gives page 0
            // [Katherine Johnson] and drop(1) gives page 1 [Engine Hall].
            waitUntil { app.listed(0) == shown.take(1) && app.listed(1) == shown.drop(1) }
            app.tap(R.id.people_filter_clear)
            // Clearing must restore both pages to their defaults, so the next pass tests its
            // filter alone.
            waitUntil { app.listed(0) == people.take(2) && app.listed(1) == people.drop(2) }
        }
        app.tap(R.id.people_filter_sort)
        // Sorting reverses each page on its own. Page 0 becomes [Katherine Johnson, Alan Turing]
        // and page 1 becomes [Loom Works, Engine Hall].
        waitUntil { app.listed(0) == people.take(2).reversed() && app.listed(1) == people.drop(2).reversed() }
    }

    @Test
    fun leavingTheCompaniesPickerWithoutAPickKeepsTheFilter() {
        val app = openFilter()
        // The first pass picks Difference Works. The second opens the picker and leaves without a
        // pick, and the same two names must still be listed.
        listOf(true, false).forEach { pick ->
            waitUntil { app.view<View>(R.id.people_filter).isShown }
            app.tap(R.id.people_filter_company)
            if (pick) app.tap("Difference Works") else waitUntil { app.shows("Difference Works") }
            app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitUntil { app.graph() == R.id.event_graph }
            // Runs a second of pending main-looper work, so that any late change to the filter
            // after returning shows up before the list is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            waitUntil { app.listed(0) + app.listed(1) == listOf("Katherine Johnson", "Engine Hall") }
        }
    }
}
