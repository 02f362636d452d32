/*
 * Starts the launcher activity against a backend process and waits for the home content to show.
 * It checks the log-in and sign-up buttons and saves the screen as start.png in the build
 * directory. Native graphics mode and fixed screen qualifiers make the decor view draw real pixels
 * at a set size.
 */
package com.galsalix.pmbc

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.galsalix.pmbc.AppTest.currentFragment
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): the backend stand-in, the launcher activity with the real
 * Application and Hilt graph, and a PNG of what shows, target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartAppTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = Backend()
    }

    @Test
    fun startsOnTheHomeScreen() {
        val app = AppTest.launch()
        AppTest.waitUntil { app.currentFragment()?.view?.findViewById<View>(R.id.home_content)?.isShown == true }
        val png = File(System.getProperty("build.dir", "target"), "start.png")
        app.onActivity {
            assertTrue(it.findViewById<View>(R.id.home_login).isShown)
            assertTrue(it.findViewById<View>(R.id.home_sign_up).isShown)
            val root = it.window.decorView
            // The bitmap takes the decor view's laid-out size, so it must be made after layout; a
            // zero width or height makes createBitmap throw.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            png.outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
        }
        // A non-empty file shows that compress wrote the image.
        assertTrue(png.length() > 0)
    }
}
