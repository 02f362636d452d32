/*
 * Checks where the home screen leads in three starts. Signed out, its log-in and sign-up buttons
 * reach their screens. Signed in as account 2, the app opens the landing screen with the terms and
 * tags pages still to do. Signed in as account 1 with a notification extra, it reaches the
 * dashboard with home gone from the back stack.
 */
package com.galsalix.pmbc.ui.home

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.cs.feature.dashboard.dashboard.DashboardFragment
import com.cs.feature.login.landing.LandingContract.Page
import com.cs.feature.login.landing.LandingFragment
import com.cs.feature.login.login.LoginFragment
import com.cs.feature.signup.required.RequiredSignupFragment
import com.galsalix.pmbc.AppTest
import com.galsalix.pmbc.AppTest.currentFragment
import com.galsalix.pmbc.AppTest.isShown
import com.galsalix.pmbc.AppTest.nav
import com.galsalix.pmbc.AppTest.tap
import com.galsalix.pmbc.Backend
import com.galsalix.pmbc.MainActivity
import com.galsalix.pmbc.R
import com.galsalix.pmbc.services.notifications.NotificationArgs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = Backend()
    }

    @Test
    fun logInAndSignUpReachTheirScreens() {
        val app = AppTest.launch()
        AppTest.waitUntil { app.isShown(R.id.home_content) }
        app.tap(R.id.home_login)
        AppTest.waitUntil { app.currentFragment() is LoginFragment }

        // Back from the login screen has to return to home, which is waited for before the second
        // tap.
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        AppTest.waitUntil { app.isShown(R.id.home_content) }
        app.tap(R.id.home_sign_up)
        AppTest.waitUntil { app.currentFragment() is RequiredSignupFragment }
    }

    @Test
    fun signedInWithLandingPagesLeftGoesToThem() {
        // signIn writes the session before launch, since the app reads it as it starts.
        AppTest.signIn(2)
        val app = AppTest.launch()
        AppTest.waitUntil { app.currentFragment() is LandingFragment }
        assertEquals(listOf(Page.Terms, Page.TagsStep), (app.currentFragment() as LandingFragment).pages)
    }

    @Test
    fun signedInWithNoPagesLeftGoesToTheDashboardForGood() {
        AppTest.signIn(1)
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra(NotificationArgs.EXTRA, NotificationArgs(mapOf("type" to "bulletin")))
        val app = AppTest.launch(intent)
        AppTest.waitUntil { app.currentFragment() is DashboardFragment }
        // The notification map holds only a type, and the dashboard's notificationId argument is
        // expected to be -1.
        assertEquals(-1, app.currentFragment()!!.requireArguments().getInt("notificationId"))
        // getBackStackEntry throws IllegalArgumentException for a destination that is not on the
        // back stack, so this shows home was removed.
        assertThrows(IllegalArgumentException::class.java) { app.nav().getBackStackEntry(R.id.homeFragment) }
    }
}
