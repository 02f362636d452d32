package com.cs.feature.exhibitor

import android.Manifest
import android.app.Application
import android.content.Intent
import androidx.core.os.bundleOf
import androidx.test.core.app.ApplicationProvider
import com.cs.feature.meeting.virtual.VirtualMeetingFragment
import com.galsalix.pmbc.AppTest.await
import com.galsalix.pmbc.AppTest.isShown
import com.galsalix.pmbc.AppTest.launchSignedIn
import com.galsalix.pmbc.AppTest.navigate
import com.galsalix.pmbc.AppTest.shows
import com.galsalix.pmbc.AppTest.startedActivity
import com.galsalix.pmbc.AppTest.tap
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
        waitUntil { app.shows("Punched-card looms.") && app.shows("Staff at the booth") && app.isShown(R.id.exhibitor_links_twitter) }
        assertFalse(app.isShown(R.id.exhibitor_links_facebook))
        app.tap("Twitter")
        waitUntil { app.startedActivity()?.dataString == "https://twitter.example/loom" }
        app.tap("https://loom.example/deal")
        waitUntil { app.startedActivity()?.dataString == "https://loom.example/deal" }
        app.tap("Contact")
        waitUntil { app.startedActivity()?.getStringArrayExtra(Intent.EXTRA_EMAIL)?.toList() == listOf("hello@loom.example") }

        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        app.tap("Join the booth")
        app.tap("Join")
        app.await(VirtualMeetingFragment::class.java, "Loom Works booth")
        waitUntil { app.shows("The video call could not be joined") }
        assertFalse(app.isShown(R.id.meeting_virtual_info_date))
    }
}
