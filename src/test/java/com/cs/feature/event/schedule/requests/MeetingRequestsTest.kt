/*
 * Tests the Requests tab of event 1's schedule. It answers requests in place from the grouped
 * overview, answers in the full list with a decline reason, then submits. It also checks that each
 * opening of the list shows only its own event's requests. Answers are verified through answer
 * against the invitation records in the class's Backend.
 */
package com.cs.feature.event.schedule.requests

import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.core.view.allViews
import com.cs.db.event.meeting.MeetingType
import com.cs.feature.event.R
import com.cs.feature.event.schedule.openSchedule
import com.cs.feature.event.schedule.requests.requestList.RequestsListFragment
import com.cs.feature.event.schedule.tapInRow
import com.cs.ui.view.HeaderView
import com.galsalix.pmbc.AppTest.await
import com.galsalix.pmbc.AppTest.destination
import com.galsalix.pmbc.AppTest.graph
import com.galsalix.pmbc.AppTest.launchSignedIn
import com.galsalix.pmbc.AppTest.nav
import com.galsalix.pmbc.AppTest.navigate
import com.galsalix.pmbc.AppTest.shows
import com.galsalix.pmbc.AppTest.tap
import com.galsalix.pmbc.AppTest.view
import com.galsalix.pmbc.AppTest.waitUntil
import com.galsalix.pmbc.Backend
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

// Tall enough for the Requests tab to show all its rows.
@Config(qualifiers = "h900dp")
@RunWith(RobolectricTestRunner::class)
class MeetingRequestsTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = Backend()
    }

    /**
     * Reads a stored invitation, whose pendingInviteResponse and reason fields hold the answer.
     */
    private fun answer(id: Int) = backend.get("meetingInvitations/$id").asJsonObject

    @Test
    fun requestsAreAnsweredInPlaceOrByTypeWithReasons() {
        val app = openSchedule(tab = 2)
        app.await(MeetingRequestsFragment::class.java, "Demo requests")
        // The overview counts pending requests per type: 2 in the meeting group and 1 in the demo
        // group.
        assert(app.shows("2 pending") && app.shows("1 pending"))
        waitUntil { app.view<TextView>(R.id.meeting_type_company).text == "PMBC" }
        app.tapInRow("Loom demo", "Decline")
        // Declining the only demo request empties that group, so its heading goes away.
        waitUntil { !app.shows("Demo requests") }
        assertEquals("Rejected", answer(3)["pendingInviteResponse"].asString)

        app.tap("Meeting requests")
        app.await(RequestsListFragment::class.java, "PMBC invites you to meet at Spring Summit.")
        app.tapInRow("Compiler chat", "Accept")
        // Accepting Compiler chat drops the remaining count from 2 to 1.
        waitUntil { app.shows("1 Remaining") }
        app.tapInRow("Coffee with Nia", "Decline")
        // Declining in the list asks for a reason in a dialog. Busy goes into its single edit
        // field before the Decline button is tapped.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        app.onActivity { (ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView.allViews.filterIsInstance<EditText>().single().setText("Busy") }
        app.tap("Decline")
        waitUntil { app.shows("Rejected: Busy") && app.shows("0 Remaining") }

        app.tapInRow("Compiler chat", "More")
        waitUntil { app.shows("Grammars and parsers.") }
        app.onActivity { app.nav().navigateUp() }
        app.onActivity { app.view<HeaderView>(R.id.requests_header).rightIcon.performClick() }
        waitUntil { app.graph() == R.id.create_meeting_graph }
        app.onActivity { app.nav().navigateUp() }

        // Submit returns to the event screen, and the list's answers are read from the backend
        // after that.
        app.tap("Submit")
        waitUntil { app.destination() == R.id.eventFragment }
        assertEquals("Accepted", answer(1)["pendingInviteResponse"].asString)
        assertEquals("Busy", answer(2)["reason"].asString)
    }

    @Test
    fun eachOpeningOfAListShowsItsOwnEventsRequests() {
        // Adds a meeting for event 2 with an invitation to account 1, so the second event has a
        // request of its own.
        backend.post("meetings", """{"id":9,"eventId":2,"accountId":3,"meetingType":"Meeting","name":"Forum chat","location":"Online","day":"2027-04-01","startTime":"10:00","endTime":"10:30"}""")
        backend.post("meetingInvitations", """{"eventId":2,"meetingId":9,"accountId":1,"pendingInviteResponse":"Pending"}""")
        val app = launchSignedIn()
        // One app visits both events in turn. The second list must show Forum chat, not event 1's
        // requests from the first visit.
        listOf(1 to "Spring Summit", 2 to "Forum chat").forEach { (eventId, shown) ->
            app.navigate(R.id.event_graph, bundleOf("eventId" to eventId))
            waitUntil { app.destination() == R.id.eventFragment }
            app.onActivity { app.nav().navigate(R.id.action_eventFragment_to_requestListFragment, bundleOf("eventId" to eventId, "meetingType" to MeetingType.Meeting)) }
            app.await(RequestsListFragment::class.java, shown)
        }
    }
}
