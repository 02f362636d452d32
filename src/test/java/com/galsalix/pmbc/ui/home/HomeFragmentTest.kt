package com.galsalix.pmbc.ui.home

import android.view.View
import com.galsalix.pmbc.AppTest
import com.galsalix.pmbc.AppTest.currentFragment
import com.galsalix.pmbc.Backend
import com.galsalix.pmbc.R
import org.junit.Assert.assertTrue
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
    fun signedOutShowsLogInAndSignUp() {
        val app = AppTest.launch()
        AppTest.waitUntil { app.currentFragment()?.view?.findViewById<View>(R.id.home_content)?.visibility == View.VISIBLE }
        app.onActivity {
            assertTrue(it.findViewById<View>(R.id.home_login).isShown)
            assertTrue(it.findViewById<View>(R.id.home_sign_up).isShown)
        }
    }
}
