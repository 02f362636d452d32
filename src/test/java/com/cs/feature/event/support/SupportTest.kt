/*
 * Sends one message from the event's support card and one from the app's, waiting each time until
 * the backend has it. It then checks that only the event request carries event 1 and the account,
 * while the general one has no eventId.
 */
package com.cs.feature.event.support

import com.cs.feature.event.EventTests.openEvent
import com.cs.feature.event.R
import com.galsalix.pmbc.AppTest.currentFragment
import com.galsalix.pmbc.AppTest.shows
import com.galsalix.pmbc.AppTest.tap
import com.galsalix.pmbc.AppTest.type
import com.galsalix.pmbc.AppTest.waitUntil
import com.galsalix.pmbc.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupportTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = Backend()
    }

    @Test
    fun sendsMessagesToTheEventsAndTheAppsSupport() {
        val app = openEvent()
        app.tap(R.id.tab_fab)
        waitUntil { app.shows("Support") }
        app.tap("Support")
        waitUntil { app.currentFragment() is SupportFragment }

        for ((card, message) in listOf(R.id.event_support_card_view to "Where is room B?", R.id.app_support_card_view to "The app is great")) {
            app.tap(card)
            waitUntil { app.shows("Send") }
            app.type(R.id.support_request_text, message)
            app.tap("Send")
            waitUntil { backend.get("supportRequests").asJsonArray.any { it.asJsonObject["message"].asString == message } }
        }
        // Destructuring takes the first two stored requests. It relies on the backend listing them
        // in send order, with no earlier requests stored.
        val (event, general) = backend.get("supportRequests").asJsonArray.map { it.asJsonObject }
        assertEquals(1, event["eventId"].asInt)
        assertEquals(1, event["accountId"].asInt)
        assertFalse(general.has("eventId"))
    }
}
