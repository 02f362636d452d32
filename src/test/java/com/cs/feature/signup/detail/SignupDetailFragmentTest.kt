/*
 * Drives the three-page profile step of signup on Robolectric, then reads the saved account back
 * from a backend process that runs for the whole class. The test signs in as account 2 and enters
 * the required signup graph and its details destination. It picks an entry in the first page's
 * list and answers the photo picker twice, first cancelled and then with a registered content URI.
 * It fills the two text pages and checks the stored account. The page and pickPhoto helpers reach
 * into the pager's child fragments and the shadowed activity, so each step first waits for its
 * page to exist.
 */
package com.cs.feature.signup.detail

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cs.feature.signup.company.search.CompanySearchFragment
import com.galsalix.pmbc.AppTest
import com.galsalix.pmbc.AppTest.currentFragment
import com.galsalix.pmbc.AppTest.nav
import com.galsalix.pmbc.AppTest.tap
import com.galsalix.pmbc.AppTest.view
import com.galsalix.pmbc.Backend
import com.galsalix.pmbc.MainActivity
import com.galsalix.pmbc.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignupDetailFragmentTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = Backend()
    }

    /** View [id] of the step page at [position]. */
    private fun <V : View> ActivityScenario<MainActivity>.page(position: Int, id: Int): V? {
        var view: V? = null
        // onActivity runs the block on the main thread before it returns, so view is already set
        // when it is returned.
        onActivity {
            // Pages are found by the tag "f" plus position, the tag ViewPager2's
            // FragmentStateAdapter gives its page fragments; while a page is not created yet this
            // gives null, which the waits below rely on.
            view = (currentFragment() as? SignupDetailFragment)?.childFragmentManager
                ?.findFragmentByTag("f$position")?.view?.findViewById(id)
        }
        return view
    }

    /** Taps the photo and answers the picker with [data]. */
    private fun ActivityScenario<MainActivity>.pickPhoto(resultCode: Int, data: Intent?) {
        tap(R.id.item_icon)
        onActivity {
            // The picker must be the next activity started for a result, and its intent is fed
            // back through receiveResult so the screen's result callback sees resultCode and data.
            val picker = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            shadowOf(it).receiveResult(picker.intent, resultCode, data)
        }
    }

    @Test
    fun profileIsSavedThenTheCompanySignUpOpens() {
        val app = AppTest.launchSignedIn(2)
        app.onActivity {
            app.nav().navigate(R.id.required_signup_graph)
            app.nav().navigate(R.id.detailsSignupFragment)
        }
        // The first page may not exist yet, so page returns null until the title has been filled
        // in.
        AppTest.waitUntil { app.page<TextView>(0, R.id.item_title)?.text == "Nia Newcomer" }
        // Picks the item at adapter position 2; later the saved colorId is expected to be 2 and
        // the background to be the orange theme.
        app.onActivity { app.page<RecyclerView>(0, R.id.item_list)!!.findViewHolderForAdapterPosition(2)!!.itemView.performClick() }

        val application = ApplicationProvider.getApplicationContext<Application>()
        // Granted before the first tap on the photo, because pickPhoto expects the picker to be
        // the very next activity started.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        // A cancelled pick with null data comes first, so the screen has to get through it before
        // the real pick.
        app.pickPhoto(Activity.RESULT_CANCELED, null)
        val photo = Uri.parse("content://photos/1")
        // The content resolver serves these bytes for the URI when the app opens it after the
        // pick.
        shadowOf(application.contentResolver).registerInputStream(photo, "a photo".byteInputStream())
        app.pickPhoto(Activity.RESULT_OK, Intent().setData(photo))

        app.tap(R.id.signup_details_buttons_next)
        // Each page exists only after Next moves the pager to it, so its edit text is waited for
        // before it is set.
        AppTest.waitUntil { app.page<TextView>(1, R.id.item_edit_text) != null }
        app.onActivity { app.page<TextView>(1, R.id.item_edit_text)!!.text = "Counts every newcomer." }
        app.tap(R.id.signup_details_buttons_next)
        AppTest.waitUntil { app.page<TextView>(2, R.id.item_edit_text) != null }
        app.onActivity { app.page<TextView>(2, R.id.item_edit_text)!!.text = "5550199" }
        app.tap(R.id.signup_details_buttons_next)

        AppTest.waitUntil { app.currentFragment() is CompanySearchFragment }
        // getBoolean defaults to true here, so the assertion fails both when dismiss is true and
        // when it is missing.
        assertEquals(false, app.nav().currentBackStackEntry?.arguments?.getBoolean("dismiss", true))
        val account = backend.get("accounts/2").asJsonObject
        assertEquals("Counts every newcomer. 2", "${account["bio"].asString} ${account["colorId"].asInt}")
        // Only digits are compared, so formatting that the app adds to the number does not matter.
        assertTrue(account["phoneNumber"].asString.filter(Char::isDigit) == "5550199")
        // The picked bytes are expected to be stored as a JPEG data URL.
        assertTrue(account["smallImage"].asString.startsWith("data:image/jpeg;base64,"))

        // Back on the profile steps, the background shows the picked theme.
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        AppTest.waitUntil { app.currentFragment() is SignupDetailFragment }
        // constantState is compared because each getDrawable call returns a new Drawable, while
        // drawables from one resource share a constant state.
        val orange = application.getDrawable(R.drawable.theme_orange)!!.constantState
        AppTest.waitUntil { app.view<View>(R.id.signup_details_bg).background.constantState == orange }
    }
}
