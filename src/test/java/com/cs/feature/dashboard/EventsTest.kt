/*
 * Robolectric tests of public events, signed in through AppTest over one Backend per class. One
 * searches the Compose list and follows an event that exists only on the web, through a confirm
 * dialog, to its page. The others register for events and then check the backend and the
 * registrations screen.
 */
package com.cs.feature.dashboard

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.os.bundleOf
import androidx.core.view.allViews
import com.cs.db.event.EventType
import com.cs.feature.dashboard.dashboard.DashboardFragment
import com.cs.feature.dashboard.events.EventRegistrationFragment
import com.cs.feature.dashboard.events.EventsFragment
import com.cs.feature.dashboard.registrations.RegistrationsFragment
import com.cs.feature.event.EventFragment
import com.galsalix.pmbc.AppTest
import com.galsalix.pmbc.AppTest.await
import com.galsalix.pmbc.AppTest.navigate
import com.galsalix.pmbc.AppTest.startedActivity
import com.galsalix.pmbc.AppTest.tap
import com.galsalix.pmbc.Backend
import com.galsalix.pmbc.R
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class EventsTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = Backend()
    }

    @Test
    fun searchesEventsAndOpensTheWebPageOfOneNotInTheApp() {
        val app = AppTest.launchSignedIn()
        app.await(DashboardFragment::class.java, "Public events")
        app.tap("Public events")
        val events = app.await(EventsFragment::class.java)
        // The list is Compose, so its texts are read through Screens from the semantics tree.
        AppTest.waitUntil { Screens.composeTexts(events.requireView()).containsAll(listOf("Spring Summit", "Web Only Forum")) }

        events.requireView().allViews.filterIsInstance<SearchView>().first().setQuery("web", false)
        AppTest.waitUntil { "Spring Summit" !in Screens.composeTexts(events.requireView()) }
        Screens.clickCompose(events.requireView(), "Web Only Forum")
        // Choosing this event raises a dialog; its positive button is what starts the viewing
        // intent.
        AppTest.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var started: Intent? = null
        // The assignment inside the lambda captures the intent, so the loop ends at the first
        // started activity.
        AppTest.waitUntil { started = app.startedActivity(); started != null }
        // The page opened is the backend's base URL followed by events/2.
        assertEquals("${backend.url}events/2", started!!.dataString)
    }

    @Test
    fun registersForAnEventAndListsTheRegistration() {
        val app = AppTest.launchSignedIn()
        app.await(DashboardFragment::class.java, "Public events")
        app.tap("Public events")
        val events = app.await(EventsFragment::class.java)
        AppTest.waitUntil { "Spring Summit" in Screens.composeTexts(events.requireView()) }
        Screens.clickCompose(events.requireView(), "Spring Summit")
        app.await(EventRegistrationFragment::class.java, "Spring Summit")
        app.tap("Register")
        // The backend is queried until exactly one registration of account 1 for event 1 exists.
        AppTest.waitUntil { backend.get("registrations?accountId=1&eventId=1").asJsonArray.size() == 1 }

        app.navigate(R.id.dashboard_graph)
        app.await(DashboardFragment::class.java, "Registrations")
        app.tap("Registrations")
        app.await(RegistrationsFragment::class.java, "PM-1-1")
    }

    @Test
    fun registersForAnEventWithoutALocationAndOpensIt() {
        val app = AppTest.launchSignedIn(3)
        // Starts events_graph straight on the public list, then jumps by action id to event 2's
        // registration without tapping the list.
        app.navigate(R.id.events_graph, bundleOf("eventType" to EventType.Public))
        app.await(EventsFragment::class.java)
        app.navigate(R.id.action_eventsFragment_to_eventRegistrationFragment, bundleOf("eventId" to 2))
        app.await(EventRegistrationFragment::class.java, "Web Only Forum")
        app.tap("Register")
        // After registering, this event leads to the event screen; the backend must then hold
        // exactly one registration of account 3 for it.
        app.await(EventFragment::class.java)
        assertEquals(1, backend.get("registrations?accountId=3&eventId=2").asJsonArray.size())
    }
}
