package com.galsalix.pmbc.ui.home

import com.cs.feature.login.Screens.click
import com.cs.feature.login.Screens.isShown
import com.cs.feature.login.landing.LandingContract.Page
import com.cs.feature.login.landing.LandingFragment
import com.cs.feature.login.login.LoginFragment
import com.cs.feature.signup.required.RequiredSignupFragment
import com.galsalix.pmbc.AppTest
import com.galsalix.pmbc.AppTest.currentFragment
import com.galsalix.pmbc.Backend
import com.galsalix.pmbc.R
import org.junit.Assert.assertEquals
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
        app.click(R.id.home_login)
        AppTest.waitUntil { app.currentFragment() is LoginFragment }

        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        AppTest.waitUntil { app.isShown(R.id.home_content) }
        app.click(R.id.home_sign_up)
        AppTest.waitUntil { app.currentFragment() is RequiredSignupFragment }
    }

    @Test
    fun signedInWithLandingPagesLeftGoesToThem() {
        AppTest.signIn(2)
        val app = AppTest.launch()
        AppTest.waitUntil { app.currentFragment() is LandingFragment }
        assertEquals(listOf(Page.Terms, Page.TagsStep), (app.currentFragment() as LandingFragment).pages)
    }
}
