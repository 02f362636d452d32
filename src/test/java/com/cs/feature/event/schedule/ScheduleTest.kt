/*
 * Tests the event's schedule screen as opened by openSchedule. It covers the agenda with a session
 * under way and each day's sessions, and a session's breakouts, speakers, survey and livestream.
 * It also covers the meetings and requests tabs and pinning the event as a launcher shortcut.
 * Navigation is checked through the current graph or an awaited fragment, and answers through
 * records in the class's Backend.
 */
package com.cs.feature.event.schedule

import android.content.pm.ShortcutManager
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.test.core.app.ApplicationProvider
import com.cs.feature.event.EventFragment
import com.cs.feature.event.R
import com.cs.feature.event.schedule.agenda.AgendaListFragment
import com.cs.feature.event.schedule.requests.MeetingRequestsFragment
import com.cs.feature.event.schedule.session.SessionFragment
import com.cs.feature.livestream.detail.LiveStreamDetailFragment
import com.cs.feature.meeting.invitation.MeetingInvitationsFragment
import com.cs.ui.view.HeaderView
import com.galsalix.pmbc.AppTest
import com.galsalix.pmbc.AppTest.await
import com.galsalix.pmbc.AppTest.graph
import com.galsalix.pmbc.AppTest.nav
import com.galsalix.pmbc.AppTest.shows
import com.galsalix.pmbc.AppTest.tap
import com.galsalix.pmbc.AppTest.text
import com.galsalix.pmbc.AppTest.view
import com.galsalix.pmbc.AppTest.waitUntil
import com.galsalix.pmbc.Backend
import com.galsalix.pmbc.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.threeten.bp.LocalDate

@RunWith(RobolectricTestRunner::class)
class ScheduleTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = Backend()
    }

    @Test
    fun agendaShowsTheSessionUnderWayAndEachDaysSessions() {
        val app = openSchedule()
        app.tap(R.id.agenda_livestream_button)
        waitUntil { app.graph() == R.id.livestream_list_graph && app.shows("Engines Panel") }
        // Moves session 2 to today, from 00:00 to 23:59:59, and gives it survey 1. It then counts
        // as under way at almost any time the test runs, and it offers a survey.
        backend.patch("sessions/2", """{"day":{"id":9,"name":"Today","date":"${LocalDate.now()}"},"startTime":"00:00","endTime":"23:59:59","surveyId":1}""")
        // Reopening the schedule in the same app reloads the agenda, so the patched session shows.
        openSchedule(app = app).await(AgendaListFragment::class.java, "Engines Panel")
        assert(app.shows("Alan Turing · Katherine Johnson") && app.shows("Hall B"))
        assertFalse(app.view<android.view.View>(R.id.agenda_livestream).isVisible)

        app.tap("Watch livestream")
        app.await(LiveStreamDetailFragment::class.java, "Engines Panel")
        app.onActivity { app.nav().navigateUp() }
        app.tap("Take Survey")
        waitUntil { app.graph() == R.id.survey_graph }
        app.onActivity { app.nav().navigateUp() }

        // Wed 10 is the day tab holding Opening Keynote. Its time reads in the twelve-hour form
        // Mar 10, 9:00 AM – 10:00 AM.
        app.tap("Wed 10")
        app.tap("Opening Keynote")
        app.await(SessionFragment::class.java, "Opening Keynote")
        assert(app.shows("Mar 10, 9:00 AM – 10:00 AM") && app.shows("The summit opens."))
    }

    @Test
    fun sessionOpensItsBreakoutsSpeakersAndSurvey() {
        val app = openSchedule()
        // Opens session 1 directly with the 24-hour format, which is why its time reads 10:00.
        app.onActivity { app.nav().navigate(R.id.action_eventFragment_to_sessionFragment, bundleOf("sessionId" to 1, "timeFormat" to ScheduleTimeFormat.TwentyFourHour)) }
        app.await(SessionFragment::class.java, "Alan Turing")
        assert(app.shows("10:00") && app.shows("Take Survey"))
        app.tap("Punched Cards")
        waitUntil { app.text(R.id.session_name) == "Punched Cards" }
        app.onActivity { app.nav().navigateUp() }

        app.tap("Alan Turing")
        waitUntil { app.graph() == R.id.speaker_graph }
        app.onActivity { app.nav().navigateUp() }
        app.tap("Take Survey")
        waitUntil { app.graph() == R.id.survey_graph }
        // The survey destination must receive the session's survey id, 1, as its argument.
        assertEquals(1, app.nav().currentBackStackEntry!!.arguments!!.getInt("surveyId"))

        app.onActivity { app.nav().navigateUp() }
        // Reuses the session screen for session 2 through its self action; that session's
        // livestream is Engines Panel.
        app.onActivity { app.nav().navigate(R.id.action_sessionFragment_self, bundleOf("sessionId" to 2, "timeFormat" to ScheduleTimeFormat.TwelveHour)) }
        app.tap("Watch livestream")
        app.await(LiveStreamDetailFragment::class.java, "Engines Panel")
    }

    @Test
    fun showsTheAccountsMeetings() {
        // Tab 1 lists the account's meeting invitations. Accepting one writes Accepted to
        // invitation 1's response.
        val app = openSchedule(tab = 1)
        app.await(MeetingInvitationsFragment::class.java, "Compiler chat")
        app.tapInRow("Compiler chat", "Accept")
        waitUntil { app.shows("Meeting accepted!") }
        assertEquals("Accepted", backend.get("meetingInvitations/1").asJsonObject["pendingInviteResponse"].asString)
    }

    @Test
    fun requestsTabOpenedWhileItsRequestsLoadShowsThem() {
        // Selects tab 2 right after opening, while its requests are still loading, and expects
        // them to show once they arrive.
        openSchedule(tab = 2).await(MeetingRequestsFragment::class.java, "Compiler chat")
    }

    @Test
    fun pinsTheEventWhoseShortcutOpensIt() {
        val app = openSchedule()
        // Clicking the header's right icon is what pins the event.
        val icon = app.view<HeaderView>(R.id.schedule_header).rightIcon
        waitUntil { icon.isVisible }
        app.onActivity { icon.performClick() }
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val shortcuts = context.getSystemService(ShortcutManager::class.java)
        waitUntil { shortcuts.pinnedShortcuts.isNotEmpty() }
        // single() requires exactly one pinned shortcut, and its intent carries the event's deep
        // link.
        val link = shortcuts.pinnedShortcuts.single().intent!!
        assertEquals("pmbc://event/1", link.dataString)
        // The scenario is closed first, so the link is resolved to MainActivity and launched
        // fresh, and must open event 1.
        app.close()
        assertEquals(MainActivity::class.java.name, context.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        val event = AppTest.launch(link).await(EventFragment::class.java)
        assertEquals(1, event.requireArguments().getInt("eventId"))
    }
}
