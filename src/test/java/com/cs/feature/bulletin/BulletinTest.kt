package com.cs.feature.bulletin

import androidx.core.os.bundleOf
import com.cs.feature.bulletin.board.BulletinBoardFragment
import com.cs.feature.bulletin.detail.BulletinFragment
import com.cs.feature.dashboard.Screens
import com.cs.feature.dashboard.Screens.await
import com.cs.feature.dashboard.Screens.click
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
        val app = Screens.open(R.id.bulletin_graph, bundleOf("eventId" to 1))
        val board = app.await(BulletinBoardFragment::class.java, "Schedule change")
        // The newest comes first.
        assertTrue(Screens.text(board.requireView(), "Schedule change")!!.top < Screens.text(board.requireView(), "Announcement")!!.top ||
            (Screens.text(board.requireView(), "Schedule change")!!.parent as android.view.View).top < (Screens.text(board.requireView(), "Announcement")!!.parent as android.view.View).top)
        board.click("Announcement")
        val post = app.await(BulletinFragment::class.java, "Doors open at 9:00.")
        assertTrue(Screens.text(post.requireView(), "March 10, 2027") != null)
    }
}
