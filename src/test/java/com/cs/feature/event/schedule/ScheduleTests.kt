package com.cs.feature.event.schedule

import android.widget.Button
import androidx.core.os.bundleOf
import androidx.core.view.allViews
import androidx.core.view.isVisible
import androidx.test.core.app.ActivityScenario
import com.cs.feature.event.R
import com.galsalix.pmbc.AppTest.launchSignedIn
import com.galsalix.pmbc.AppTest.navigate
import com.galsalix.pmbc.AppTest.tap
import com.galsalix.pmbc.AppTest.textView
import com.galsalix.pmbc.AppTest.waitUntil
import com.galsalix.pmbc.AppTest.shows
import com.galsalix.pmbc.AppTest.view
import com.cs.ui.view.HeaderView
import com.galsalix.pmbc.MainActivity
import com.google.android.material.tabs.TabLayout

/** Event 1's schedule tab, signed in as account 1 (or in [app] as it is), on its page [tab]. */
fun openSchedule(tab: Int = 0, app: ActivityScenario<MainActivity> = launchSignedIn()) = app.also {
    app.navigate(R.id.event_graph, bundleOf("eventId" to 1))
    waitUntil { runCatching { app.tap(R.id.tab_agenda) }.isSuccess }
    // The schedule's state settles (its event loaded) before a tab is picked.
    waitUntil { app.view<HeaderView>(R.id.schedule_header).rightIcon.isVisible }
    app.onActivity { it.findViewById<TabLayout>(R.id.schedule_tabs).getTabAt(tab)!!.select() }
}

/** Taps the button reading [button] in the list row that shows [row]. */
fun ActivityScenario<MainActivity>.tapInRow(row: String, button: String) {
    waitUntil { shows(row) }
    onActivity { a ->
        val rowView = a.window.decorView.textView(row)!!.parent as android.view.View
        rowView.allViews.filterIsInstance<Button>().first { it.text.toString() == button && it.isShown }.performClick()
    }
}
