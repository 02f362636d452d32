/*
 * Opens a sponsor screen, changes that sponsor in the backend and fires the pull-to-refresh
 * listener directly. It then waits for the new name, a hidden description and the spinner
 * stopping.
 */
package com.cs.feature.sponsor

import androidx.core.os.bundleOf
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.galsalix.pmbc.AppTest.isShown
import com.galsalix.pmbc.AppTest.launchSignedIn
import com.galsalix.pmbc.AppTest.navigate
import com.galsalix.pmbc.AppTest.shows
import com.galsalix.pmbc.AppTest.view
import com.galsalix.pmbc.AppTest.waitUntil
import com.galsalix.pmbc.Backend
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SponsorTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = Backend()
    }

    @Test
    fun showsTheSponsorAndRefreshesItWhenPulled() {
        val app = launchSignedIn()
        app.navigate(R.id.sponsor_graph, bundleOf("eventId" to 1, "sponsorId" to 1))
        waitUntil { app.shows("Engine Fund") && app.shows("Funds engines of every kind.") }

        // The description becomes null, so the refresh has to hide the description view rather
        // than just change its text.
        backend.patch("sponsors/1", """{"name": "Engine Fund II", "description": null}""")
        app.onActivity {
            val layout = app.view<SwipeRefreshLayout>(R.id.sponsor_refresh)
            // mListener is a private field of SwipeRefreshLayout read through reflection, so
            // onRefresh runs as a pull would start it, without any touch gesture.
            val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        }
        // isRefreshing turning false shows that the screen ended the refresh itself.
        waitUntil { app.shows("Engine Fund II") && !app.isShown(R.id.sponsor_description_text) && !app.view<SwipeRefreshLayout>(R.id.sponsor_refresh).isRefreshing }
    }
}
