/*
 * Robolectric test over the shared Backend: signed in, it opens bulletin_graph for event 1 and
 * checks the board's order. It then opens one bulletin and checks its body and date.
 */
package com.cs.feature.bulletin

import androidx.core.os.bundleOf
import com.cs.feature.bulletin.board.BulletinBoardFragment
import com.cs.feature.bulletin.detail.BulletinFragment
import com.galsalix.pmbc.AppTest
import com.galsalix.pmbc.AppTest.await
import com.galsalix.pmbc.AppTest.navigate
import com.galsalix.pmbc.AppTest.tap
import com.galsalix.pmbc.AppTest.textView
import com.galsalix.pmbc.Backend
import com.galsalix.pmbc.R
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BulletinTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = Backend()
    }

    @Test
    fun listsTheEventsBulletinsAndOpensOne() {
        val app = AppTest.launchSignedIn()
        app.navigate(R.id.bulletin_graph, bundleOf("eventId" to 1))
        // The board is awaited by the newer bulletin's title.
        val board = app.await(BulletinBoardFragment::class.java, "Schedule change")
        // The newest comes first.
        assertTrue(board.requireView().textView("Schedule change")!!.top < board.requireView().textView("Announcement")!!.top ||
            (board.requireView().textView("Schedule change")!!.parent as android.view.View).top < (board.requireView().textView("Announcement")!!.parent as android.view.View).top)
        app.tap("Announcement")
        val post = app.await(BulletinFragment::class.java, "Doors open at 9:00.")
        // The date is shown in DateModule's full pattern: month name, day, four-digit year.
        assertTrue(post.requireView().textView("March 10, 2027") != null)
    }
}
