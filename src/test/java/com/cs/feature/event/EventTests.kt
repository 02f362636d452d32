package com.cs.feature.event

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.navigation.findNavController
import androidx.test.core.app.ActivityScenario
import com.galsalix.pmbc.AppTest
import com.galsalix.pmbc.MainActivity
import org.robolectric.shadows.ShadowDialog

/** Opening an event signed in as account 1, and finding and tapping what it shows. */
object EventTests {

    fun openEvent(eventId: Int = 1): ActivityScenario<MainActivity> {
        return AppTest.launchSignedIn().also { app ->
            app.onActivity { it.findNavController(R.id.nav_host).navigate(R.id.event_graph, bundleOf("eventId" to eventId)) }
        }
    }

    /** The shown text view reading [text], in the activity or the dialog on top. */
    fun ActivityScenario<MainActivity>.text(text: String): TextView? {
        var found: TextView? = null
        onActivity { activity ->
            val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
            found = listOfNotNull(dialog, activity.window.decorView).firstNotNullOfOrNull { root ->
                root.find { it is TextView && it.isShown && it.text.toString() == text } as TextView?
            }
        }
        return found
    }

    fun ActivityScenario<MainActivity>.shows(text: String) = text(text) != null

    /** Taps the row or button that shows [text]. */
    fun ActivityScenario<MainActivity>.tap(text: String) {
        val view = checkNotNull(text(text)) { "no \"$text\" shown" }
        onActivity { generateSequence<View>(view) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick() }
    }

    fun ActivityScenario<MainActivity>.tap(@IdRes id: Int) = onActivity { it.findViewById<View>(id).performClick() }

    fun <T : View> ActivityScenario<MainActivity>.view(@IdRes id: Int): T {
        var view: T? = null
        onActivity { view = ShadowDialog.getLatestDialog()?.takeIf { d -> d.isShowing }?.findViewById(id) ?: it.findViewById(id) }
        return checkNotNull(view)
    }

    private fun View.find(test: (View) -> Boolean): View? =
        if (test(this)) this else (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.find(test) }
}
