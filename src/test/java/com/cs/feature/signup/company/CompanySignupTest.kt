/*
 * Tests the company part of signup for account 2 against the shared Backend: searching, confirming
 * and joining a company at a newly added location, and making a new company. The helpers find the
 * RecyclerViews by id and click a row only after scrolling it into a bound view holder. They fetch
 * the location bottom sheet from the nav host's child fragments. The sheet is driven through its
 * saveLocation call, and results are checked in the backend's accounts, companies and locations
 * records.
 */
package com.cs.feature.signup.company

import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import com.cs.feature.login.landing.LandingFragment
import com.cs.feature.signup.company.addLocation.AddCompanyLocationBottomSheet
import com.cs.feature.signup.company.confirmation.CompanySearchConfirmationFragment
import com.cs.feature.signup.company.create.CompanyCreateFragment
import com.galsalix.pmbc.AppTest
import com.galsalix.pmbc.AppTest.currentFragment
import com.galsalix.pmbc.AppTest.graph
import com.galsalix.pmbc.AppTest.navigate
import com.galsalix.pmbc.AppTest.tap
import com.galsalix.pmbc.AppTest.text
import com.galsalix.pmbc.AppTest.type
import com.galsalix.pmbc.AppTest.viewOrNull
import com.galsalix.pmbc.Backend
import com.galsalix.pmbc.MainActivity
import com.galsalix.pmbc.R
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Finding, joining and making the account's company (signup_graph). */
@RunWith(RobolectricTestRunner::class)
class CompanySignupTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = Backend()
    }

    /**
     * The two tests pass opposite dismiss values and end in different places: LandingFragment
     * after a join with true, the dashboard after a create with false.
     */
    private fun openSignup(dismiss: Boolean) =
        AppTest.launchSignedIn(2).also { app -> app.navigate(R.id.signup_graph, bundleOf("dismiss" to dismiss)) }

    /**
     * Null when no view with that id is found.
     */
    private fun ActivityScenario<MainActivity>.list(id: Int) = viewOrNull<RecyclerView>(id)

    private fun ActivityScenario<MainActivity>.clickRow(id: Int, position: Int) {
        // Scrolling first lets the row get a view holder, since RecyclerView binds only laid-out
        // positions; the wait lets the layout run before the click.
        onActivity { list(id)!!.scrollToPosition(position) }
        AppTest.waitUntil { list(id)?.findViewHolderForAdapterPosition(position) != null }
        onActivity { list(id)!!.findViewHolderForAdapterPosition(position)!!.itemView.performClick() }
    }

    private fun ActivityScenario<MainActivity>.sheet(): AddCompanyLocationBottomSheet? {
        var sheet: AddCompanyLocationBottomSheet? = null
        onActivity {
            // The sheet is a child of the NavHostFragment, so it is looked up in its
            // childFragmentManager; null once dismissed.
            sheet = (it.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment)
                .childFragmentManager.fragments.filterIsInstance<AddCompanyLocationBottomSheet>().firstOrNull()
        }
        return sheet
    }

    @Test
    fun companyIsFoundThenJoinedAtALocationAddedToIt() {
        val app = openSignup(dismiss = true)
        app.type(R.id.signup_company_search_edit_text, "analytical")
        AppTest.waitUntil {
            // Both the count of 2 and the first row's bound name are checked, so the click below
            // hits Analytical Engines Ltd.
            app.list(R.id.signup_company_search_results)?.adapter?.itemCount == 2 && app.list(R.id.signup_company_search_results)
                ?.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.company_name)?.text == "Analytical Engines Ltd"
        }
        app.clickRow(R.id.signup_company_search_results, 0)
        AppTest.waitUntil { app.currentFragment() is CompanySearchConfirmationFragment && app.list(R.id.signup_company_location_list)?.adapter?.itemCount == 2 }
        // Title and founding year are joined into one string for a single assert.
        assertEquals("Analytical Engines Ltd 1842", "${app.text(R.id.signup_company_confirmation_title)} ${app.text(R.id.signup_company_confirmation_founded)}")

        app.tap(R.id.signup_company_location_add)
        AppTest.waitUntil { app.sheet()?.view != null }
        // Typing asks Places for addresses (no service here); the address picked is given directly.
        app.onActivity { app.sheet()!!.requireView().findViewById<TextView>(R.id.add_location_address).text = "9 Gear Ro" }
        // Saves Lab at 9 Gear Road, Leeds, with null as the last argument.
        app.onActivity { app.sheet()!!.saveLocation("Lab", "9 Gear Road", "Leeds", null) }
        // The sheet closes and a third row at position 2 appears for the new location, after the
        // two existing ones.
        AppTest.waitUntil { app.sheet() == null && app.list(R.id.signup_company_location_list)?.findViewHolderForAdapterPosition(2) != null }
        app.clickRow(R.id.signup_company_location_list, 2)
        app.tap(R.id.signup_company_confirmation_join)

        AppTest.waitUntil { app.currentFragment() is LandingFragment }
        val location = backend.get("locations?companyId=1&address=9%20Gear%20Road").asJsonArray.single().asJsonObject
        val account = backend.get("accounts/2").asJsonObject
        // The account joins company 1 at the location id the backend gave the new address.
        assertEquals(listOf(1, location["id"].asInt), listOf(account["companyId"].asInt, account["locationId"].asInt))
    }

    @Test
    fun companyIsMadeAtANewLocationThenHomeFollows() {
        val app = openSignup(dismiss = false)
        AppTest.waitUntil { app.list(R.id.signup_company_search_results)?.adapter?.itemCount?.let { it > 1 } == true }
        // The last row of the results is clicked, which leads to CompanyCreateFragment, as the
        // next wait expects.
        app.clickRow(R.id.signup_company_search_results, app.list(R.id.signup_company_search_results)!!.adapter!!.itemCount - 1)
        AppTest.waitUntil { app.currentFragment() is CompanyCreateFragment }
        app.type(R.id.signup_company_name_text, "Jacquard Looms")
        app.type(R.id.signup_company_website_text, "https://looms.example")
        app.tap(R.id.signup_buttons_next)

        AppTest.waitUntil { app.sheet()?.view != null }
        // Saving the location finishes making the company and goes on to the dashboard.
        app.onActivity { app.sheet()!!.saveLocation("Mill", "1 Weaver Row", "Lyon", null) }
        AppTest.waitUntil { app.graph() == R.id.dashboard_graph }
        val company = backend.get("companies?name=Jacquard%20Looms").asJsonArray.single().asJsonObject
        val id = company["id"].asInt
        assertEquals("https://looms.example", company["websiteUrl"].asString)
        assertEquals("1 Weaver Row", backend.get("locations?companyId=$id").asJsonArray.single().asJsonObject["address"].asString)
        // Account 2 now belongs to the new company.
        assertEquals(id, backend.get("accounts/2").asJsonObject["companyId"].asInt)
    }
}
