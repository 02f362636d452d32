/*
 * Robolectric tests of the dashboard and where it leads, each signed in through AppTest over one
 * Backend per class. They cover team switching from the switcher and from the teams list, and a
 * registration's sheet, saved code image and map link. They also cover a registration whose event
 * lacks a location, opening the company and logging out, items that lead to other graphs, and an
 * account without a company adding one.
 */
package com.cs.feature.dashboard

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.core.view.allViews
import androidx.core.view.isVisible
import androidx.test.core.app.ApplicationProvider
import com.cs.feature.company.detail.CompanyFragment
import com.cs.feature.dashboard.dashboard.DashboardFragment
import com.cs.feature.dashboard.registrations.RegistrationsFragment
import com.cs.feature.dashboard.registrations.registration.RegistrationBottomSheet
import com.cs.feature.dashboard.teams.TeamsFragment
import com.cs.feature.login.login.LoginFragment
import com.galsalix.pmbc.AppTest
import com.galsalix.pmbc.AppTest.await
import com.galsalix.pmbc.AppTest.currentFragment
import com.galsalix.pmbc.AppTest.destination
import com.galsalix.pmbc.AppTest.graph
import com.galsalix.pmbc.AppTest.nav
import com.galsalix.pmbc.AppTest.navigate
import com.galsalix.pmbc.AppTest.shows
import com.galsalix.pmbc.AppTest.startedActivity
import com.galsalix.pmbc.AppTest.tap
import com.galsalix.pmbc.AppTest.textView
import com.galsalix.pmbc.Backend
import com.galsalix.pmbc.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = Backend()
    }

    /**
     * True only if a title view with exactly this text exists under the receiver and the active
     * marker in its row, two parents up, is visible; with no such title it is false, for example
     * before the switcher has loaded.
     */
    private fun View.teamRowActive(name: String) = allViews.firstOrNull { it.id == R.id.item_publication_title && (it as TextView).text == name }
        ?.let { (it.parent.parent as View).findViewById<View>(R.id.item_publication_active).isVisible } == true

    @Test
    fun showsTheAccountsItemsAndSwitchesTeams() {
        val app = AppTest.launchSignedIn()
        val dashboard = app.await(DashboardFragment::class.java, "Web Only Forum")
        val root = dashboard.requireView()
        assertTrue(root.textView("Analytical Engines Ltd") != null)
        assertTrue(root.textView("Ada Lovelace") != null)

        root.findViewById<View>(R.id.dashboard_publication_switcher_button).performClick()
        AppTest.waitUntil { root.findViewById<View>(R.id.dashboard_publication_switcher_content).isShown && root.textView("Galsalix Labs") != null }
        // Before any switch, the starting team's row is the active one.
        assertTrue(root.teamRowActive("PMBC"))
        app.tap("Galsalix Labs")
        // A switch closes the switcher at once; opened again, it marks the new team.
        val switcher = root.findViewById<View>(R.id.dashboard_publication_switcher_content)
        AppTest.waitUntil { !switcher.isShown }
        root.findViewById<View>(R.id.dashboard_publication_switcher_button).performClick()
        AppTest.waitUntil { switcher.isShown && root.teamRowActive("Galsalix Labs") && !root.teamRowActive("PMBC") }
        app.tap("All teams")
        val teams = app.await(TeamsFragment::class.java, "PMBC")
        // The teams list marks the same active team as the switcher, and picking the first team
        // there returns to the dashboard.
        assertTrue(teams.requireView().teamRowActive("Galsalix Labs"))
        app.tap("PMBC")
        val back = app.await(DashboardFragment::class.java, "Web Only Forum").requireView()
        back.findViewById<View>(R.id.dashboard_publication_switcher_button).performClick()
        // A fresh dashboard view is used; the switcher opened on it must mark the first team again
        // and not the second.
        AppTest.waitUntil { back.teamRowActive("PMBC") && !back.teamRowActive("Galsalix Labs") }
    }

    @Test
    fun showsARegistrationAndSavesItsCode() {
        val app = AppTest.launchSignedIn()
        app.await(DashboardFragment::class.java, "Registrations")
        app.tap("Registrations")
        app.await(RegistrationsFragment::class.java, "PM-2-1")
        app.tap("PM-2-1")
        // \$ escapes the Kotlin template, so the sheet is awaited by its price text.
        val sheet = app.await(RegistrationBottomSheet::class.java, "\$26.50")
        assertTrue(sheet.requireView().textView("Opening talk") != null)

        app.tap("Save code")
        val saved = File(ApplicationProvider.getApplicationContext<Context>().filesDir, "images/PM-2-1.png")
        // File.length is 0 while the file is missing, so this waits for a non-empty image at
        // filesDir/images/<code>.png.
        AppTest.waitUntil { saved.length() > 0 }

        app.tap("1 Exhibition Road")
        // The geo URI percent-encodes spaces and commas; undoing %20 and %2C lets it be compared
        // with the plain query.
        assertEquals("geo:0,0?q=1 Exhibition Road, Springfield, IL", app.startedActivity()!!.data!!.toString().replace("%20", " ").replace("%2C", ","))
    }

    @Test
    fun showsARegistrationWhoseEventHasNoLocation() {
        // Registration 2 is given an event with a null location before launch; the test then only
        // requires account 4's registration sheet to open and show its text.
        backend.patch("registrations/2", """{"event": {"location": null, "name": "Spring Summit", "startDate": "2027-03-10T09:00:00"}}""")
        val app = AppTest.launchSignedIn(4)
        app.await(DashboardFragment::class.java, "Registrations")
        app.tap("Registrations")
        app.await(RegistrationsFragment::class.java, "PM-1-4")
        app.tap("PM-1-4")
        app.await(RegistrationBottomSheet::class.java, "Charles Babbage")
    }

    @Test
    fun opensTheCompanyAndLogsOut() {
        val app = AppTest.launchSignedIn()
        app.await(DashboardFragment::class.java, "Analytical Engines Ltd")
        app.tap("Analytical Engines Ltd")
        app.await(CompanyFragment::class.java)
        assertEquals(R.id.companyFragment, app.destination())

        app.nav().popBackStack()
        app.await(DashboardFragment::class.java, "Log out")
        app.tap("Log out")
        val session = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("session", Context.MODE_PRIVATE)
        app.await(LoginFragment::class.java)
        // Logging out must remove accountId from the session preferences, checked once the login
        // screen is up.
        assertFalse(session.contains("accountId"))
    }

    @Test
    fun itemsLeadToTheCurrentEventTheProfileAndChat() {
        val app = AppTest.launchSignedIn(4)
        // Each pair is an item to tap and a text that the screen it opens must show; the back
        // press between them returns to the dashboard for the next pair.
        listOf("Spring Summit" to "Looking forward to the summit!", "Charles Babbage" to "Charles Providing").forEach { (item, shown) ->
            app.await(DashboardFragment::class.java, item)
            app.tap(item)
            AppTest.waitUntil { app.graph() != R.id.dashboard_graph && app.shows(shown) }
            app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        }
        app.await(DashboardFragment::class.java)
        app.tap(R.id.dashboard_chat)
        AppTest.waitUntil { app.graph() == R.id.chat_graph }
    }

    @Test
    fun anAccountWithoutACompanyAddsOneAndComesBackToIt() {
        // Account 2 has no company, so the dashboard offers Add your company.
        val app = AppTest.launchSignedIn(2)
        app.navigate(R.id.dashboard_graph)
        app.tap("Add your company")
        AppTest.waitUntil { app.graph() == R.id.signup_graph }
        assertTrue(app.currentFragment()!!.requireArguments().getBoolean("dismiss"))
        // Joined as the company sign-up joins one, which then pops its graph.
        backend.patch("accounts/2", """{"companyId": 2}""")
        // Popping inclusively on the main thread ends the sign-up graph; the dashboard must then
        // show the patched company and no longer offer to add one.
        app.onActivity { app.nav().popBackStack(R.id.signup_graph, true) }
        app.await(DashboardFragment::class.java, "Difference Works")
        assertFalse(app.shows("Add your company"))
    }
}
