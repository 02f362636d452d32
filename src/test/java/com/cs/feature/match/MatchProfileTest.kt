/*
 * Tests the match profile screen opened for an event and an account, against the shared Backend.
 * openProfile signs in, navigates to match_profile_graph and waits on the named profile.
 * Connection requests are built through tag pages and an optional message, then checked in the
 * backend's matches records. Accepting an incoming request unlocks the contact actions, and the
 * signed-in account's own profile (ids -1) hides the connect controls and offers chat.
 */
package com.cs.feature.match

import android.content.Intent
import android.widget.EditText
import androidx.core.os.bundleOf
import androidx.core.view.allViews
import androidx.viewpager2.widget.ViewPager2
import com.cs.feature.tag.TagsListFragment
import com.galsalix.pmbc.AppTest.await
import com.galsalix.pmbc.AppTest.graph
import com.galsalix.pmbc.AppTest.isShown
import com.galsalix.pmbc.AppTest.launchSignedIn
import com.galsalix.pmbc.AppTest.navigate
import com.galsalix.pmbc.AppTest.shows
import com.galsalix.pmbc.AppTest.startedActivity
import com.galsalix.pmbc.AppTest.tap
import com.galsalix.pmbc.AppTest.view
import com.galsalix.pmbc.AppTest.waitUntil
import com.galsalix.pmbc.Backend
import com.google.android.material.appbar.MaterialToolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MatchProfileTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = Backend()

        /**
         * signedIn picks the viewing account, 1 by default; eventId and accountId go to the graph
         * as arguments, and name is what the await looks for.
         */
        fun openProfile(eventId: Int, accountId: Int, name: String, signedIn: Int = 1) = launchSignedIn(signedIn).also {
            it.navigate(R.id.match_profile_graph, bundleOf("eventId" to eventId, "accountId" to accountId))
            it.await(MatchProfileFragment::class.java, name)
        }
    }

    @Test
    fun sendsAConnectionRequestWithTagsAndAMessage() {
        val app = openProfile(1, 4, "Charles Babbage")
        waitUntil { app.shows("Mathematician Analytical Engines Ltd") && app.shows("Ada works at Analytical Engines Ltd") }
        app.await(TagsListFragment::class.java, "Charles Providing")
        app.tap("Connect")
        app.tap("Seeking")
        waitUntil { app.shows("What do you seek from Charles?") }
        app.tap("Funding")
        app.tap("Done")
        // The badge reads 1 after Funding was picked on the Seeking page.
        waitUntil { app.shows("Tags to connect with Charles on") && app.shows("1") }
        app.tap(R.id.match_profile_connection_profile_message)
        // The message editor is the latest dialog, and it must hold exactly one EditText for
        // single() to pass.
        app.onActivity { ShadowDialog.getLatestDialog().window!!.decorView.allViews.filterIsInstance<EditText>().single().setText("Shall we talk engines?") }
        app.tap("Save")
        // The sheet is under the message dialog, which the helpers look in.
        app.onActivity { ShadowDialog.getShownDialogs().last { it.isShowing }.findViewById<android.view.View>(R.id.match_connection_done).performClick() }
        waitUntil { app.shows("Done: they will see it on their requests.") }
        // Exactly one request from 1 to 4 must exist, with the typed message, a tags list of [3]
        // from the one pick, and Pending status.
        val request = backend.get("matches?accountId=1&receiverId=4").asJsonArray.single().asJsonObject
        assertEquals("Shall we talk engines?", request["message"].asString)
        assertEquals(listOf(3), request["tags"].asJsonArray.map { it.asInt })
        assertEquals("Pending", request["status"].asString)
        app.tap("OK")
        // After sending, the connect button reads Requested and is disabled.
        waitUntil { app.shows("Requested") && !app.view<android.view.View>(R.id.match_profile_connect).isEnabled }

        // The company line leads to its employees.
        app.tap("Ada works at Analytical Engines Ltd")
        waitUntil { app.graph() == R.id.employees_graph }
    }

    @Test
    fun clearOnATagsPageKeepsTheOtherPagesPicks() {
        // Signed in as account 3, so the request checked below goes from 3 to 4 and does not mix
        // with the other test's request from 1.
        val app = openProfile(1, 4, "Charles Babbage", signedIn = 3)
        app.tap("Connect")
        // Seeking gets Funding; on Providing, Engineering is picked, then Clear empties that page,
        // then Design is picked.
        listOf("Seeking" to listOf("Funding"), "Providing" to listOf("Engineering", "Clear", "Design")).forEach { (page, taps) ->
            app.tap(page)
            taps.forEach { app.tap(it) }
            app.tap("Done")
            waitUntil { app.shows("Tags to connect with Charles on") }
        }
        app.tap("Send")
        waitUntil { backend.get("matches?accountId=3&receiverId=4").asJsonArray.size() == 1 }
        // Sorted because pick order isn't asserted; [2, 3] holds one pick from each page, so Clear
        // on Providing left Seeking's pick in place.
        assertEquals(listOf(2, 3), backend.get("matches?accountId=3&receiverId=4").asJsonArray.single().asJsonObject["tags"].asJsonArray.map { it.asInt }.sorted())
    }

    @Test
    fun acceptsARequestThenEmailsMeetsAndOpensTheCompany() {
        val app = openProfile(1, 3, "Grace Hopper")
        app.tap("Accept")
        app.tap("Send")
        // Profile 3 has an incoming request, match 1, which accepting moves to Accepted.
        waitUntil { backend.get("matches/1").asJsonObject["status"].asString == "Accepted" }
        app.tap("OK")
        waitUntil { app.isShown(R.id.match_profile_connected_email) }
        // Once connected, the email action shows but the call action does not.
        assertFalse(app.isShown(R.id.match_profile_connected_call))
        app.tap(R.id.match_profile_connected_email)
        var email: Intent? = null
        // The lambda assigns on each check, so email holds the started activity once there is one;
        // its mailto data must be Grace's address.
        waitUntil { email = app.startedActivity(); email != null }
        assertEquals("mailto:grace@example.com", email!!.dataString)

        app.tap(R.id.match_profile_connected_meet)
        waitUntil { app.graph() == R.id.create_meeting_graph }
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Back from meeting creation returns to the profile, whose company name then opens
        // company_graph.
        app.tap("Rear Admiral Difference Works")
        waitUntil { app.graph() == R.id.company_graph }
    }

    @Test
    fun theCurrentProfileIsTheSignedInAccountsWithItsBioAndChat() {
        // -1 for both ids opens the signed-in account's own profile, here Ada Lovelace.
        val app = openProfile(-1, -1, "Ada Lovelace")
        // Page 1 of the pager holds the bio.
        app.onActivity { app.view<ViewPager2>(R.id.match_profile_pager).currentItem = 1 }
        waitUntil { app.shows("Works on analytical engines.") }
        // Neither the connect button nor the connected email action may show on one's own profile.
        assertFalse(app.isShown(R.id.match_profile_connect) || app.isShown(R.id.match_profile_connected_email))
        // The chat action is fired through the toolbar menu.
        app.onActivity { app.view<MaterialToolbar>(R.id.match_profile_toolbar).menu.performIdentifierAction(R.id.action_chat, 0) }
        waitUntil { app.graph() == R.id.chat_graph }
    }
}
