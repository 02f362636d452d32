/*
 * Robolectric tests of the companies area for event 1 over a shared Backend. One opens the list in
 * select mode, picks a company and expects its id back through AppResults.AddCompany, then filters
 * the list by search. The other opens a company's about page, then its tags with the account's own
 * marked, then its employees tab.
 */
package com.cs.feature.company

import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.core.os.bundleOf
import androidx.core.view.allViews
import com.cs.feature.company.detail.CompanyAboutFragment
import com.cs.feature.company.detail.CompanyFragment
import com.cs.feature.company.employees.EmployeesFragment
import com.cs.feature.company.list.CompaniesFragment
import com.cs.feature.tag.TagsListFragment
import com.cs.ui.AppResults
import com.galsalix.pmbc.AppTest
import com.galsalix.pmbc.AppTest.await
import com.galsalix.pmbc.AppTest.navigate
import com.galsalix.pmbc.AppTest.tap
import com.galsalix.pmbc.AppTest.textView
import com.galsalix.pmbc.Backend
import com.galsalix.pmbc.R
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CompaniesTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = Backend()
    }

    @Test
    fun selectsCompaniesOfAnEvent() {
        val app = AppTest.launchSignedIn()
        // "select" true turns the list into a picker whose picks come back as
        // AppResults.AddCompany.
        app.navigate(R.id.companies_graph, bundleOf("eventId" to 1, "select" to true))
        var selected: List<Int>? = null
        val list = app.await(CompaniesFragment::class.java, "Difference Works")
        // Registered after the list shows; each result replaces selected, so after one tap it must
        // equal exactly [2].
        AppResults.AddCompany.listen(list) { selected = it }
        assertTrue(list.requireView().textView("London") != null)
        app.tap("Difference Works")
        // Polls until both the result has arrived and the row shows its Added label.
        AppTest.waitUntil { selected == listOf(2) && list.requireView().textView("Added") != null }

        // false means no submit: the list has to filter on the query text alone.
        list.requireView().allViews.filterIsInstance<SearchView>().first().setQuery("analytical", false)
        AppTest.waitUntil { list.requireView().textView("Difference Works") == null }
        assertTrue(list.requireView().textView("Analytical Engines Ltd") != null)
    }

    @Test
    fun opensACompanyWithItsTagsAndEmployees() {
        val app = AppTest.launchSignedIn()
        app.navigate(R.id.companies_graph, bundleOf("eventId" to 1))
        app.await(CompaniesFragment::class.java, "Analytical Engines Ltd")
        app.tap("Analytical Engines Ltd")
        val about = app.await(CompanyAboutFragment::class.java, "1842")
        assertTrue(about.requireView().textView("Builds calculating machines.") != null)
        // The tags list is found by its heading, the company name followed by Providing.
        val tags = app.await(TagsListFragment::class.java, "Analytical Engines Ltd Providing").requireView()
        AppTest.waitUntil { listOf("Engineering", "Design", "Funding").all { tags.textView(it) != null } }
        // Account 1 provides Engineering itself: the tag is marked as the account's.
        assertTrue((tags.textView("Engineering")!!.parent as View).findViewById<View>(R.id.item_tag_match_text).isShown)

        // The Employees tab belongs to CompanyFragment, so the test waits for that fragment first.
        app.await(CompanyFragment::class.java)
        app.tap("Employees")
        app.await(EmployeesFragment::class.java, "Ada Lovelace")
    }
}
