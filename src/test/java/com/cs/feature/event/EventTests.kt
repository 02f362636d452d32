package com.cs.feature.event

import androidx.core.os.bundleOf
import androidx.test.core.app.ActivityScenario
import com.galsalix.pmbc.AppTest
import com.galsalix.pmbc.AppTest.navigate
import com.galsalix.pmbc.MainActivity

/** Opening an event signed in as an account (1 unless given). */
object EventTests {

    fun openEvent(eventId: Int = 1, accountId: Int = 1): ActivityScenario<MainActivity> =
        AppTest.launchSignedIn(accountId).also { it.navigate(R.id.event_graph, bundleOf("eventId" to eventId)) }
}
