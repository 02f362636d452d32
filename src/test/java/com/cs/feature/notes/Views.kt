package com.cs.feature.notes

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import com.galsalix.pmbc.AppTest
import com.galsalix.pmbc.MainActivity
import org.robolectric.shadows.ShadowDialog

/** The shown view whose text is [text], in the dialog that shows, else in [activity]; null if none. */
fun viewWithText(activity: Activity, text: String): View? {
    fun find(view: View): View? = when {
        !view.isShown -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
    return find(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: activity.window.decorView)
}

/** Waits for the view showing [text], then taps it, or the row that holds it. */
fun ActivityScenario<MainActivity>.clickText(text: String) {
    AppTest.waitUntil { var found = false; onActivity { found = viewWithText(it, text) != null }; found }
    onActivity { a -> generateSequence(viewWithText(a, text)) { it.parent as? View }.first { it.isClickable }.performClick() }
}

/** The texts of the views [ids]. */
fun ActivityScenario<MainActivity>.texts(vararg ids: Int): List<String> {
    var texts = emptyList<String>()
    onActivity { a -> texts = ids.map { a.findViewById<TextView>(it).text.toString() } }
    return texts
}

/** Taps the toolbar's navigation button. */
fun androidx.appcompat.widget.Toolbar.clickNavigation() =
    ArrayList<View>().also { findViewsWithText(it, navigationContentDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single().performClick()
