/*
 * Checks an exhibitor's page: its details, which social links show, the intents that its links,
 * deal and Contact start, and joining its booth call. It also opens exhibitor pages from People's
 * exhibitor list. External actions are checked through the intent the app starts.
 */
package com.cs.feature.exhibitor

import android.Manifest
import android.app.Application
import android.content.Intent
import androidx.core.os.bundleOf
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager2.widget.ViewPager2
import com.cs.feature.event.EventTests.openEvent
import com.cs.feature.meeting.virtual.VirtualMeetingFragment
import com.galsalix.pmbc.AppTest.await
import com.galsalix.pmbc.AppTest.currentFragment
import com.galsalix.pmbc.AppTest.isShown
import com.galsalix.pmbc.AppTest.launchSignedIn
import com.galsalix.pmbc.AppTest.navigate
import com.galsalix.pmbc.AppTest.shows
import com.galsalix.pmbc.AppTest.startedActivity
import com.galsalix.pmbc.AppTest.tap
import com.galsalix.pmbc.AppTest.view
import com.galsalix.pmbc.AppTest.waitUntil
import com.galsalix.pmbc.Backend
import org.junit.Assert.assertFalse
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExhibitorTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = Backend()
    }

    @Test
    fun showsTheExhibitorOpensItsLinksDealAndEmailAndJoinsItsBooth() {
        val app = launchSignedIn()
        app.navigate(R.id.exhibitor_graph, bundleOf("eventId" to 1, "exhibitorId" to 1))
        app.await(ExhibitorFragment::class.java, "Loom Works")
        // Twitter must show and Facebook must not, so link buttons appear only for the links this
        // exhibitor has.
        waitUntil { app.shows("Punched-card looms.") && app.shows("Staff at the booth") && app.isShown(R.id.exhibitor_links_twitter) }
        assertFalse(app.isShown(R.id.exhibitor_links_facebook))
        app.tap("Twitter")
        waitUntil { app.startedActivity()?.dataString == "https://twitter.example/loom" }
        app.tap("https://loom.example/deal")
        waitUntil { app.startedActivity()?.dataString == "https://loom.example/deal" }
        app.tap("Contact")
        // The Contact intent must address the exhibitor's email as a one-element EXTRA_EMAIL
        // array.
        waitUntil { app.startedActivity()?.getStringArrayExtra(Intent.EXTRA_EMAIL)?.toList() == listOf("hello@loom.example") }

        // Camera and microphone are granted before joining. The call screen then opens, and the
        // call is expected to fail to join.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        app.tap("Join the booth")
        app.tap("Join")
        app.await(VirtualMeetingFragment::class.java, "Loom Works booth")
        waitUntil { app.shows("The video call could not be joined") }
        // The date row stays hidden on a booth call.
        assertFalse(app.isShown(R.id.meeting_virtual_info_date))
    }

    @Test
    fun exhibitorPagesShowFromPeopleWithAndWithoutAHeaderImage() {
        val app = openEvent()
        app.tap(com.cs.feature.event.R.id.tab_people)
        waitUntil { app.shows("Alan Turing") }
        app.onActivity { app.view<ViewPager2>(com.cs.feature.event.R.id.people_pager).currentItem = 1 }
        // Each pair is an exhibitor and the email its Contact intent must carry. Per the test
        // name, one page has a header image and the other has none.
        listOf("Loom Works" to "hello@loom.example", "Engine Hall" to "hall@engines.example").forEach { (name, email) ->
            app.tap(name)
            val page = app.await(ExhibitorFragment::class.java, name)
            // Waiting until the page is resumed and fully opaque lets it finish appearing before
            // Contact is tapped.
            waitUntil { page.isResumed && page.requireView().alpha == 1f }
            app.tap("Contact")
            waitUntil { app.startedActivity()?.getStringArrayExtra(Intent.EXTRA_EMAIL)?.toList() == listOf(email) }
            // Back returns to People, so the next exhibitor can be tapped.
            app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitUntil { app.currentFragment() !is ExhibitorFragment }
        }
    }
}
