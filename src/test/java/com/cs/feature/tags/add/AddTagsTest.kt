/*
 * Opens the add-tags screen with tag 1 already chosen, adds and removes tags on its popular, all
 * and yours pages, and checks what the screen hands back. The listener is registered on the
 * current fragment before navigating, so it is already in place when the screen answers.
 */
package com.cs.feature.tags.add

import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.cs.api.tag.TagContext
import com.cs.ui.AppResults
import com.cs.ui.ext.searchView
import com.galsalix.pmbc.AppTest
import com.galsalix.pmbc.AppTest.clickNavigation
import com.galsalix.pmbc.AppTest.currentFragment
import com.galsalix.pmbc.AppTest.navigate
import com.galsalix.pmbc.AppTest.tap
import com.galsalix.pmbc.AppTest.texts
import com.galsalix.pmbc.AppTest.view
import com.galsalix.pmbc.Backend
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AddTagsTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = Backend()
    }

    @Test
    fun picksTagsAndHandsThemBack() {
        val app = AppTest.launchSignedIn()
        var result: Pair<TagContext, List<Int>>? = null
        AppResults.AddTags.listen(app.currentFragment()!!) { type, tags -> result = type to tags }
        app.navigate(R.id.add_tags_graph, bundleOf("type" to TagContext.SeekingTags, "tags" to intArrayOf(1)))
        // Counts adapter items rather than visible rows, so rows off screen count as well.
        fun shown(list: Int) = app.view<RecyclerView>(list).adapter!!.itemCount

        // The popular page: four of the six tags, with the one handed in counted as yours.
        AppTest.waitUntil { app.currentFragment() is AddTagsFragment && shown(R.id.tags_popular_list) == 4 }
        // The counter starts at 1 because of the tag handed in.
        assertEquals(listOf("1"), app.texts(R.id.tags_yours_counter))
        app.tap("Design")
        assertEquals(listOf("2"), app.texts(R.id.tags_yours_counter))

        // All tags, searched; back returns to the popular page.
        app.tap("See all tags")
        AppTest.waitUntil { shown(R.id.tags_all_list) == 6 }
        // The query "res" narrows six tags to one; submit is false, so filtering follows the text
        // change alone.
        app.view<Toolbar>(R.id.add_tag_toolbar).searchView.setQuery("res", false)
        AppTest.waitUntil { shown(R.id.tags_all_list) == 1 }
        app.tap("Research")
        // Back on the all-tags page returns the pager to page 0 instead of leaving the screen.
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        AppTest.waitUntil { app.view<ViewPager2>(R.id.add_tag_pager).currentItem == 0 }
        app.tap("Your tags")

        // Your tags: one removed there.
        app.tap("Engineering")
        app.tap("Done")
        // The result is waited for only after the toolbar's navigation button is tapped.
        app.view<Toolbar>(R.id.add_tag_toolbar).clickNavigation()
        AppTest.waitUntil { result != null }
        // One tag handed in, two picked and one removed leave two ids, expected in ascending
        // order.
        assertEquals(TagContext.SeekingTags to listOf(2, 6), result)
    }
}
