/*
 * Drives the landing flow of the app under Robolectric against a Backend fixture shared by the
 * class through its ClassRule. The first test starts signed in as account 2, accepts the terms,
 * then picks seeking and providing tags. It reads the account back from the backend to check what
 * was stored. The second test opens landing_graph at the page given as pages [2] and checks both
 * of its exits: to teams_graph and on to the dashboard.
 */
package com.cs.feature.login.landing

import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import com.cs.api.tag.TagContext
import com.galsalix.pmbc.AppTest
import com.galsalix.pmbc.AppTest.currentFragment
import com.galsalix.pmbc.AppTest.graph
import com.galsalix.pmbc.AppTest.nav
import com.galsalix.pmbc.AppTest.navigate
import com.galsalix.pmbc.AppTest.pickTags
import com.galsalix.pmbc.AppTest.tap
import com.galsalix.pmbc.AppTest.viewOrNull
import com.galsalix.pmbc.Backend
import com.galsalix.pmbc.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LandingFragmentTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = Backend()
    }

    @Test
    fun termsAreAcceptedThenTheTagsChosenAndSaved() {
        val app = AppTest.launchSignedIn(2)
        AppTest.waitUntil { app.viewOrNull<TextView>(R.id.terms_text)?.text?.startsWith("By using the app") == true }
        app.tap(R.id.terms_check)
        app.tap(R.id.terms_continue_button)
        AppTest.waitUntil { app.viewOrNull<View>(R.id.signup_tag_submit)?.isShown == true }
        // The terms step is checked on the backend as soon as the tag screen shows, before any tag
        // is sent.
        assertTrue(backend.get("accounts/2").asJsonObject["termsAccepted"].asBoolean)

        app.tap(R.id.signup_tag_submit)
        app.pickTags(TagContext.SeekingTags, listOf(4, 5))
        app.pickTags(TagContext.ProvidingTags, listOf(6))
        AppTest.waitUntil { app.graph() == R.id.dashboard_graph }
        val account = backend.get("accounts/2").asJsonObject
        // The three stored fields are joined into one string so a single assert covers them. With
        // seeking 4 and 5 and providing 6 picked, the JSON arrays print as [4,5] and [6], followed
        // by true.
        assertEquals("[4,5] [6] true", "${account["seekingTags"]} ${account["providingTags"]} ${account["tagsSubmitted"]}")
    }

    @Test
    fun teamsPageAddsATeamOrGoesOn() {
        val app = AppTest.launch()
        app.navigate(R.id.landing_graph, bundleOf("pages" to intArrayOf(2)))
        AppTest.waitUntil { app.viewOrNull<View>(R.id.update_add_team)?.isShown == true }
        app.tap(R.id.update_add_team)
        AppTest.waitUntil { app.graph() == R.id.teams_graph }
        // The add-team button must hand addTeam = true to the teams graph; a missing argument or
        // entry gives null, which fails the equality with true.
        assertEquals(true, app.nav().currentBackStackEntry?.arguments?.getBoolean("addTeam"))

        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Back from the teams graph is expected to land on a LandingFragment again, with its
        // continue button shown.
        AppTest.waitUntil { app.currentFragment() is LandingFragment && app.viewOrNull<View>(R.id.update_continue)?.isShown == true }
        app.tap(R.id.update_continue)
        AppTest.waitUntil { app.graph() == R.id.dashboard_graph }
    }
}
