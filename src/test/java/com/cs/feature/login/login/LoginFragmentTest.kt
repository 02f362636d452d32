package com.cs.feature.login.login

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.test.core.app.ApplicationProvider
import com.cs.feature.login.landing.LandingFragment
import com.cs.feature.signup.required.RequiredSignupFragment
import com.galsalix.pmbc.AppTest
import com.galsalix.pmbc.AppTest.currentFragment
import com.galsalix.pmbc.AppTest.graph
import com.galsalix.pmbc.AppTest.isShown
import com.galsalix.pmbc.AppTest.navigate
import com.galsalix.pmbc.AppTest.tap
import com.galsalix.pmbc.AppTest.text
import com.galsalix.pmbc.AppTest.type
import com.galsalix.pmbc.AppTest.view
import com.galsalix.pmbc.AppTest.viewOrNull
import com.galsalix.pmbc.Backend
import com.galsalix.pmbc.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginFragmentTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = Backend()
    }

    /**
     * Read afresh on each access; -1 is the default returned when no accountId has been written,
     * which the tests treat as signed out.
     */
    private val signedIn
        get() = ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("session", Context.MODE_PRIVATE).getInt("accountId", -1)

    private fun openLogin() = AppTest.launch().also { app ->
        app.navigate(R.id.login_graph)
        AppTest.waitUntil { app.currentFragment() is LoginFragment && app.isShown(R.id.login_submit) }
    }

    @Test
    fun passwordLogInTellsAWrongOneAndGoesOnToTheSessionOrTheLandingPages() {
        val app = openLogin()
        app.tap(R.id.login_signup)
        AppTest.waitUntil { app.currentFragment() is RequiredSignupFragment }
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        AppTest.waitUntil { app.currentFragment() is LoginFragment }

        // Typed a key at a time at the cursor, as a keyboard does.
        "ada@example.com".forEach { key ->
            app.onActivity { app.view<EditText>(R.id.login_email_edit).run { text.insert(selectionStart, "$key") } }
            // The condition is already true, so each inserted key gets a pass through waitUntil
            // before the next one is typed.
            AppTest.waitUntil { true }
        }
        // The keys only add up in order if the cursor moves past each inserted character, since
        // each insert goes at selectionStart.
        assertEquals("ada@example.com", app.text(R.id.login_email_edit))
        app.type(R.id.login_password_edit, "wrong")
        app.tap(R.id.login_submit)
        AppTest.waitUntil { app.viewOrNull<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString() == "Wrong email or password." }
        // A rejected password shows the snackbar and must leave the stored accountId at -1.
        assertEquals(-1, signedIn)

        app.type(R.id.login_password_edit, "secret1")
        app.tap(R.id.login_submit)
        AppTest.waitUntil { app.graph() == R.id.dashboard_graph }
        // The same email with secret1 signs in as account 1 and reaches the dashboard.
        assertEquals(1, signedIn)

        app.navigate(R.id.login_graph)
        AppTest.waitUntil { app.isShown(R.id.login_submit) }
        app.type(R.id.login_email_edit, "new@example.com")
        app.type(R.id.login_password_edit, "secret2")
        app.tap(R.id.login_submit)
        AppTest.waitUntil { app.currentFragment() is LandingFragment }
        assertEquals(2, signedIn)
    }

    @Test
    fun magicLinkIsSentAndItsTokenSignsIn() {
        val app = openLogin()
        app.tap(R.id.login_magic_link_toggle)
        // The toggle hides the password field, so submit now asks for a link instead.
        AppTest.waitUntil { !app.isShown(R.id.login_password) }
        app.type(R.id.login_email_edit, "ada@example.com")
        app.tap(R.id.login_submit)
        AppTest.waitUntil { app.isShown(R.id.login_magic_link_email) }
        // After sending, the link-sent view replaces the forms.
        assertFalse(app.isShown(R.id.login_forms))
        // The token is read from what the backend stored for account 1; single() fails if sending
        // made none or more than one.
        val token = backend.get("magicLinks?accountId=1").asJsonArray.single().asJsonObject["token"].asString

        app.onActivity {
            val mail = ComponentName("com.example.mail", "com.example.mail.Inbox")
            shadowOf(it.packageManager).addActivityIfNotPresent(mail)
            // Registers an activity with an email launcher filter in the shadow package manager,
            // so the second submit has a mail app to offer.
            shadowOf(it.packageManager).addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_APP_EMAIL)
                addCategory(Intent.CATEGORY_LAUNCHER)
            })
        }
        app.tap(R.id.login_submit)
        // Submit on the sent view is expected to start a chooser intent; the flag is set inside
        // onActivity because the check needs the activity.
        AppTest.waitUntil { var chooser = false; app.onActivity { chooser = shadowOf(it).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }; chooser }

        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Back from the sent view returns to the forms rather than leaving login.
        AppTest.waitUntil { app.isShown(R.id.login_forms) && !app.isShown(R.id.login_magic_link_email) }

        // Passing the stored token as the token argument of login_graph signs in directly.
        app.navigate(R.id.login_graph, bundleOf("token" to token))
        AppTest.waitUntil { app.graph() == R.id.dashboard_graph }
        assertEquals(1, signedIn)
        // Using the token removes it, so no magic links are left on the backend.
        assertEquals(0, backend.get("magicLinks").asJsonArray.size())
    }

    @Test
    fun signInLinkOpensTheAppOnce() {
        // The link is requested from the backend directly, without the UI.
        backend.post("auth/magic-link", """{"email": "ada@example.com"}""")
        val token = backend.get("magicLinks?accountId=1").asJsonArray.single().asJsonObject["token"].asString
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("pmbc://login?token=$token"))
        // use closes this first scenario once the dashboard shows, so the second launch below is a
        // new one.
        AppTest.launch(link).use { app -> AppTest.waitUntil { app.graph() == R.id.dashboard_graph } }
        assertEquals(1, signedIn)

        val app = AppTest.launch(link)
        // The same link a second time is refused with a snackbar, since its token was already
        // used.
        AppTest.waitUntil { app.viewOrNull<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString() == "This link is no longer valid." }
    }
}
