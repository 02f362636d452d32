package com.cs.feature.event.people

import androidx.appcompat.widget.Toolbar
import androidx.viewpager2.widget.ViewPager2
import com.cs.feature.event.EventTests.openEvent
import com.cs.feature.event.R
import com.cs.feature.event.people.speakers.SpeakerFragment
import com.cs.ui.ext.searchView
import com.galsalix.pmbc.AppTest.currentFragment
import com.galsalix.pmbc.AppTest.graph
import com.galsalix.pmbc.AppTest.shows
import com.galsalix.pmbc.AppTest.tap
import com.galsalix.pmbc.AppTest.view
import com.galsalix.pmbc.AppTest.waitUntil
import com.galsalix.pmbc.Backend
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
        val ascending = app.view<MaterialButton>(R.id.people_filter_sort).icon
        app.tap(R.id.people_filter_sort)
        waitUntil { app.view<MaterialButton>(R.id.people_filter_sort).icon !== ascending }

        app.onActivity { app.view<Toolbar>(R.id.people_header).searchView.setQuery("kath", false) }
        waitUntil { !app.shows("Alan Turing") && app.shows("Katherine Johnson") }
        app.tap("Katherine Johnson")
        waitUntil { app.currentFragment() is SpeakerFragment && app.shows("Flight engineer") }
        assertFalse(app.view<android.view.View>(R.id.speaker_bio).isShown)
        assertTrue(app.shows("Katherine Johnson"))
    }

    @Test
    fun companyAndTagFiltersComeBackFromTheirScreens() {
        val app = openEvent()
        app.tap(R.id.tab_people)
        waitUntil { app.shows("Alan Turing") }
        app.onActivity { app.view<Toolbar>(R.id.people_header).menu.performIdentifierAction(R.id.action_filter, 0) }
        listOf(R.id.people_filter_company to "Difference Works", R.id.people_filter_tags to "Design").forEach { (filter, pick) ->
            waitUntil { app.view<android.view.View>(R.id.people_filter).isShown }
            assertEquals(null, app.view<MaterialButton>(filter).icon)
            app.tap(filter)
            app.tap(pick)
            app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitUntil { app.graph() == R.id.event_graph && app.shows("Alan Turing") }
            waitUntil { app.view<MaterialButton>(filter).icon != null }
        }
    }
}
