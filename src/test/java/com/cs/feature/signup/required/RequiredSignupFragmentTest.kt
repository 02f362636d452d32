/*
 * Fills the five steps of the required signup form and checks that the backend holds the new
 * account before the profile step opens. Before any field is set, the progress text "n of 5"
 * confirms that the pager has reached that step. After the last Next a dialog shows, and its
 * positive button leads on to SignupDetailFragment.
 */
package com.cs.feature.signup.required

import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.cs.feature.signup.detail.SignupDetailFragment
import com.galsalix.pmbc.AppTest
import com.galsalix.pmbc.AppTest.currentFragment
import com.galsalix.pmbc.AppTest.navigate
import com.galsalix.pmbc.AppTest.tap
import com.galsalix.pmbc.AppTest.text
import com.galsalix.pmbc.Backend
import com.galsalix.pmbc.R
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RequiredSignupFragmentTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = Backend()
    }

    @Test
    fun stepsRegisterTheAccountThenTheProfileFollows() {
        val app = AppTest.launch()
        app.navigate(R.id.required_signup_graph)
        AppTest.waitUntil { app.currentFragment() is RequiredSignupFragment }
        // One text for each of the five steps; the last two entries carry the same value.
        val texts = listOf("Grace", "Hopper", "amazing.grace@example.com", "cobol1", "cobol1")
        texts.forEachIndexed { position, text ->
            AppTest.waitUntil { app.text(R.id.signup_progress_text) == "${position + 1} of 5" }
            app.onActivity {
                val steps = it.findViewById<RecyclerView>(R.id.signup_steps)
                // The step's view holder must already be laid out, otherwise the !! fails the
                // test.
                steps.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<EditText>(R.id.signup_step_edit).setText(text)
            }
            // On the second step Back and then Next return to it without retyping, so the last
            // name stored later shows that the typed text survived the round trip.
            if (position == 1) {
                app.tap(R.id.signup_buttons_back)
                AppTest.waitUntil { app.text(R.id.signup_progress_text) == "1 of 5" }
                app.tap(R.id.signup_buttons_next)
                AppTest.waitUntil { app.text(R.id.signup_progress_text) == "2 of 5" }
            }
            app.tap(R.id.signup_buttons_next)
        }

        // The dialog is taken as the sign that registration finished, so the account is read only
        // after it shows.
        AppTest.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val account = backend.get("accounts?email=amazing.grace@example.com").asJsonArray.single().asJsonObject
        // The three fields are joined into one string so a single assertion shows all of them when
        // it fails.
        assertEquals("Grace Hopper cobol1", "${account["firstName"].asString} ${account["lastName"].asString} ${account["password"].asString}")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppTest.waitUntil { app.currentFragment() is SignupDetailFragment }
    }
}
