/*
 * Robolectric tests of the event screen, each opening an event through EventTests.openEvent over
 * one Backend per class. They drive the tabs and the menu opened by tab_fab: directions through a
 * maps intent, the details page and the schedule pages. They also check that entries an event
 * lacks are left out, and that other entries leave event_graph and come back on Back.
 */
package com.cs.feature.event

import android.content.Intent
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager2.widget.ViewPager2
import com.cs.feature.event.EventTests.openEvent
import com.galsalix.pmbc.AppTest.currentFragment
import com.galsalix.pmbc.AppTest.graph
import com.galsalix.pmbc.AppTest.nav
import com.galsalix.pmbc.AppTest.shows
import com.galsalix.pmbc.AppTest.tap
import com.galsalix.pmbc.AppTest.view
import com.galsalix.pmbc.AppTest.viewOrNull
import com.galsalix.pmbc.AppTest.waitUntil
import com.galsalix.pmbc.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EventFragmentTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = Backend()
    }

    @Test
    fun tabsAndMenuLeadToTheEventsPlaces() {
        val app = openEvent()
        waitUntil { app.shows("Looking forward to the summit!") }
        app.tap(R.id.tab_people)
        waitUntil { app.shows("Alan Turing") }
        app.tap(R.id.tab_connections)
        waitUntil { app.shows("Matches") && app.shows("Requests") }

        app.tap(R.id.tab_fab)
        waitUntil { app.shows("Ada") && app.shows("Directions") && app.shows("Livestreams") }
        app.tap("Directions")
        // Peeking does not consume the intent; nextStartedActivity then takes it for the checks.
        waitUntil { shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).peekNextStartedActivity() != null }
        val maps = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, maps.action)
        // Uri.decode undoes the percent-encoding before the query is compared.
        assertEquals("geo:0,0?q=1 Exhibition Road, Springfield, IL", maps.data.toString().let(android.net.Uri::decode))

        app.tap("Agenda")
        // Tapping a menu entry closes the menu, so Directions disappears.
        waitUntil { !app.shows("Directions") && app.currentFragment() is EventFragment }
        app.tap(R.id.tab_fab)
        waitUntil { app.shows("Details") }
        app.tap("Details")
        waitUntil { app.shows("Spring Summit") }
        assertEquals("Spring Summit: talks, sessions and meetings.", app.view<TextView>(R.id.description_text).text.trim().toString())
    }

    @Test
    fun menuMeetingsAndAgendaOpenTheirSchedulePages() {
        val app = openEvent()
        waitUntil { app.currentFragment() is EventFragment }
        // Each entry must move schedule_pager to its page; Meetings first shows page 1, then
        // Agenda proves a move back to page 0.
        listOf("Meetings" to 1, "Agenda" to 0).forEach { (entry, page) ->
            app.tap(R.id.tab_fab)
            waitUntil { app.shows("Details") }
            app.tap(entry)
            waitUntil { !app.shows("Details") && app.viewOrNull<ViewPager2>(R.id.schedule_pager)?.currentItem == page }
        }
    }

    @Test
    fun menuLeavesOutDirectionsAndLivestreamsAnEventLacks() {
        // Event 2 is the one whose menu must lack both entries.
        val app = openEvent(eventId = 2)
        waitUntil { app.currentFragment() is EventFragment }
        app.tap(R.id.tab_fab)
        waitUntil { app.shows("Details") && app.shows("Other events") }
        // The pause and the wait for Support give the menu time to finish filling before the
        // absences are checked.
        Thread.sleep(1000)
        waitUntil { app.shows("Support") }
        assertFalse(app.shows("Directions"))
        assertFalse(app.shows("Livestreams"))
    }

    @Test
    fun menuEntriesReachOtherAreas() {
        val app = openEvent()
        waitUntil { app.currentFragment() is EventFragment }
        app.tap(R.id.tab_fab)
        // Pairs of a menu entry and a text its target shows; the null entry taps the profile
        // background instead.
        listOf(
            "Livestreams" to "Opening keynote", "Companies" to "Analytical Engines Ltd",
            "Bulletins" to "Doors open at 9:00.", "Notes" to "Keynote", "Dashboard" to "Web Only Forum", null to "Engineer"
        ).forEach { (entry, shown) ->
            if (entry == null) app.tap(R.id.profilebg) else app.tap(entry)
            waitUntil { app.graph() != R.id.event_graph && app.shows(shown) }
            app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // Back must return to event_graph with the menu's Other events shown again before the
            // next entry is tried.
            waitUntil { app.graph() == R.id.event_graph && app.shows("Other events") }
        }
        app.tap("Other events")
        waitUntil { app.graph() == R.id.events_graph }
        // getBackStackEntry throws when event_graph is no longer on the back stack, so a failure
        // shows that Other events replaced it.
        assertTrue(runCatching { app.nav().getBackStackEntry(R.id.event_graph) }.isFailure)
    }
}
