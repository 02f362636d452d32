/*
 * Exercises event 1's Connections tab: accepting a request from the list, opening a request's
 * details and ignoring it, and ignoring from the list as another account. Page 1 of
 * connection_pager holds the requests, so each test switches the pager there before acting. Every
 * answer is checked against the match record stored in the class's Backend.
 */
package com.cs.feature.event.connection

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.cs.feature.event.EventTests.openEvent
import com.cs.feature.event.R
import com.cs.feature.event.request.ConnectionRequestFragment
import com.galsalix.pmbc.AppTest.currentFragment
import com.galsalix.pmbc.AppTest.shows
import com.galsalix.pmbc.AppTest.tap
import com.galsalix.pmbc.AppTest.textView
import com.galsalix.pmbc.AppTest.view
import com.galsalix.pmbc.AppTest.waitUntil
import com.galsalix.pmbc.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectionsTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = Backend()
    }

    @Test
    fun requestsAreAcceptedOrIgnoredAndAcceptedOnesBecomeMatches() {
        val app = openEvent()
        app.tap(R.id.tab_connections)
        waitUntil { app.shows("No connections yet") && app.shows("Sponsors") }
        app.onActivity { app.view<ViewPager2>(R.id.connection_pager).currentItem = 1 }
        waitUntil { app.shows("Grace Hopper") && app.shows("Hello from Nia") && app.shows("2 tags") }

        app.onActivity {
            // Climbs three parents from Nia's message text to reach her row, so the accept button
            // found is the one in that row. Changing how deeply the row layout nests this text
            // breaks the lookup.
            val nia = it.window.decorView.textView("Hello from Nia")!!.parent.parent.parent as View
            nia.findViewById<View>(R.id.connection_request_button_accept).performClick()
        }
        waitUntil { !app.shows("Hello from Nia") }
        assertEquals("Accepted", backend.get("matches/2").asJsonObject["status"].asString)
        // Leaving the tab and coming back reloads it. The accepted request now shows as the
        // connection Nia Newcomer.
        app.tap(R.id.tab_home)
        app.tap(R.id.tab_connections)
        waitUntil { app.shows("Nia Newcomer") }

        app.onActivity { app.view<ViewPager2>(R.id.connection_pager).currentItem = 1 }
        waitUntil { app.shows("More info") }
        app.tap("More info")
        waitUntil {
            app.currentFragment() is ConnectionRequestFragment && app.shows("Difference Works") && app.shows("Funding") && app.shows("Research")
        }
        assertTrue(app.shows("Shall we talk about compilers?") && app.shows("Grace is seeking the following from you"))
        app.tap(R.id.connection_ignore)
        waitUntil { backend.get("matches/1").asJsonObject["status"].asString == "Ignored" }
        // Once ignored, both answer buttons on the detail screen must be disabled.
        waitUntil { !app.view<View>(R.id.connection_accept).isEnabled }
        assertFalse(app.view<View>(R.id.connection_ignore).isEnabled)
    }

    @Test
    fun aRequestIsIgnoredFromTheList() {
        // Account 4 sees a different request, the one greeting Charles, which is stored as match
        // 3.
        val app = openEvent(accountId = 4)
        app.tap(R.id.tab_connections)
        waitUntil { app.shows("Sponsors") }
        app.onActivity { app.view<ViewPager2>(R.id.connection_pager).currentItem = 1 }
        waitUntil { app.shows("Hi Charles") }
        app.tap("Ignore")
        waitUntil { backend.get("matches/3").asJsonObject["status"].asString == "Ignored" }
    }
}
