/*
 * Tests making a meeting and joining its video call against the shared Backend. The first test
 * opens create_meeting_graph with a participant and tags already given. It fills the form through
 * the date and time dialogs via pick, adds a participant, and reads the stored meeting and its
 * invitations back. The second test grants camera and microphone, joins meeting 1, and walks the
 * call screen through the chat and back to the meeting's detail.
 */
package com.cs.feature.meeting

import android.Manifest
import android.app.Application
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.view.MotionEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.cs.feature.meeting.create.CreateMeetingFragment
import com.cs.feature.meeting.detail.MeetingFragment
import com.cs.feature.meeting.virtual.VirtualMeetingFragment
import com.galsalix.pmbc.AppTest.await
import com.galsalix.pmbc.AppTest.destination
import com.galsalix.pmbc.AppTest.graph
import com.galsalix.pmbc.AppTest.nav
import com.galsalix.pmbc.AppTest.launchSignedIn
import com.galsalix.pmbc.AppTest.navigate
import com.galsalix.pmbc.AppTest.shows
import com.galsalix.pmbc.AppTest.tap
import com.galsalix.pmbc.AppTest.text
import com.galsalix.pmbc.AppTest.type
import com.galsalix.pmbc.AppTest.view
import com.galsalix.pmbc.AppTest.waitUntil
import com.galsalix.pmbc.Backend
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MeetingTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = Backend()
    }

    /** Picks in the date or time dialog the tap on [button] opens. */
    private fun pick(app: androidx.test.core.app.ActivityScenario<com.galsalix.pmbc.MainActivity>, button: Int, set: (Any) -> Unit) {
        app.tap(button)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        app.onActivity {
            // The cast assumes the dialog just opened is an AlertDialog; set gets it to call the
            // picker's own update, then the positive button confirms the choice.
            val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
            set(dialog)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
    }

    @Test
    fun createsAMeetingWithItsParticipantsAndTags() {
        val app = launchSignedIn()
        // Starts with participant 3, providing tags 1 and 2, and no seeking tags.
        app.navigate(R.id.create_meeting_graph, bundleOf("eventId" to 1, "participants" to intArrayOf(3), "providingTags" to intArrayOf(1, 2), "seekingTags" to IntArray(0)))
        app.await(CreateMeetingFragment::class.java)
        // The two providing tags given show as a badge of 2.
        waitUntil { app.text(R.id.meeting_create_providing_badge) == "2" }
        app.tap(R.id.meeting_create_providing_btn)
        waitUntil { app.graph() == R.id.add_tags_graph }
        // Leaves the tag picker without changing the tags.
        app.onActivity { app.nav().navigateUp() }
        app.type(R.id.meeting_create_name_edit, "Roadmap")
        app.type(R.id.meeting_create_location_edit, "Room 7")
        // DatePickerDialog months start at 0, so (2030, 0, 15) is 15 January 2030, stored as
        // 2030-01-15.
        pick(app, R.id.create_meeting_date_button) { (it as DatePickerDialog).updateDate(2030, 0, 15) }
        pick(app, R.id.create_meeting_start_time_button) { (it as TimePickerDialog).updateTime(10, 0) }
        pick(app, R.id.create_meeting_end_time_button) { (it as TimePickerDialog).updateTime(11, 0) }

        app.tap(R.id.create_meeting_add_participants_button)
        app.tap("Nia Newcomer")
        app.tap("Done")
        // Two rows: participant 3, given at the start, plus Nia Newcomer.
        waitUntil { app.view<RecyclerView>(R.id.create_meeting_participants_recycler_view).adapter?.itemCount == 2 }
        app.tap(R.id.meeting_create_create)
        waitUntil { app.shows("Meeting created") }

        val meeting = backend.get("meetings?name=Roadmap").asJsonArray.single().asJsonObject
        // The fields are joined in order day, start, end, location; 10:00 and 11:00 come from the
        // two time dialogs.
        assertEquals("2030-01-15 10:00 11:00 Room 7", listOf("day", "startTime", "endTime", "location").joinToString(" ") { meeting[it].asString })
        val invited = backend.get("meetingInvitations?meetingId=${meeting["id"]}").asJsonArray.map { it.asJsonObject["accountId"].asInt }
        // Compared as a set, since invitation order is not asserted; three ids are expected for
        // the signed-in account and the two participants.
        assertEquals(setOf(1, 2, 3), invited.toSet())
    }

    @Test
    fun aMeetingOpensItsVideoCallOnceCameraAndMicrophoneAreAllowed() {
        // Granted before launch, so joining has both permissions at hand.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val app = launchSignedIn()
        app.navigate(R.id.meeting_detail_graph, bundleOf("eventId" to 1, "meetingId" to 1))
        app.await(MeetingFragment::class.java, "Room 4")
        app.tap("Join")
        app.await(VirtualMeetingFragment::class.java, "Compiler chat")
        // The call itself is expected not to join here, yet the screen stays and shows its info.
        waitUntil { app.shows("The video call could not be joined") }
        // The date line is formatted from meeting 1's time.
        assertEquals("March 10, 2027 – 2:30 PM", app.text(R.id.meeting_virtual_info_date))
        // A touch shows the controls; the call's view made anew on the way back from the chat
        // shows them again.
        app.onActivity { app.view<View>(R.id.meeting_virtual_clicks).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0)) }
        app.tap(R.id.meeting_virtual_button_chat)
        waitUntil { app.graph() == R.id.chat_graph }
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // A menu pinned to the parent's bottom is the layout the test takes as the controls shown.
        waitUntil { (app.view<View>(R.id.meeting_virtual_menu).layoutParams as ConstraintLayout.LayoutParams).bottomToBottom == ConstraintLayout.LayoutParams.PARENT_ID }
        app.tap(R.id.meeting_virtual_button_end)
        // Ending the call returns to meetingFragment.
        waitUntil { app.destination() == R.id.meetingFragment }
    }
}
