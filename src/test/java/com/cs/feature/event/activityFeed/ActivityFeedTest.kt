/*
 * Drives the event's activity feed through the running app and checks what the class's Backend
 * stores. It covers four flows: writing a post with tags, a send that fails, picking tags before
 * writing, and attaching a photo. Each test opens event 1 with openEvent, waits for EventFragment,
 * then reaches CreatePostFragment by one of the feed's entry buttons. Tests find their stored
 * record by querying the backend with their own post text rather than by position.
 */
package com.cs.feature.event.activityFeed

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import com.cs.api.tag.TagContext
import com.cs.feature.event.EventFragment
import com.cs.feature.event.EventTests.openEvent
import com.cs.feature.event.R
import com.cs.feature.event.activityFeed.create.CreatePostFragment
import com.galsalix.pmbc.AppTest.currentFragment
import com.galsalix.pmbc.AppTest.pickTags
import com.galsalix.pmbc.AppTest.shows
import com.galsalix.pmbc.AppTest.tap
import com.galsalix.pmbc.AppTest.type
import com.galsalix.pmbc.AppTest.view
import com.galsalix.pmbc.AppTest.waitUntil
import com.galsalix.pmbc.Backend
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivityFeedTest {
    companion object {
        /**
         * JUnit needs a class rule to be static. The annotation goes on the getter and JvmStatic
         * makes that getter static, so one Backend serves every test of the class.
         */
        @get:ClassRule
        @JvmStatic
        val backend = Backend()
    }

    @Test
    fun writesAPostWithTagsThatTheFeedShows() {
        val app = openEvent()
        // The feed opens with the posts of this class's other tests on top.
        waitUntil { app.currentFragment() is EventFragment }
        app.tap(R.id.activity_feed_write)
        // Waiting for the text Ada Lovelace too means the create screen's content has loaded
        // before its button and edit field are fetched.
        waitUntil { app.currentFragment() is CreatePostFragment && app.shows("Ada Lovelace") }
        val post = app.view<android.widget.Button>(R.id.activity_create_post_button)
        val edit = app.view<EditText>(R.id.activity_create_post_edit)
        // Each pair is a text and whether the post button should then be enabled. The short
        // question enables it and 256 copies of x disable it. Setting the question again checks
        // that the button comes back on, and it leaves the valid text in place for the post.
        for ((text, canPost) in listOf("Who is at the keynote?" to true, "x".repeat(256) to false, "Who is at the keynote?" to true)) {
            app.onActivity { edit.setText(text) }
            waitUntil { post.isEnabled == canPost }
        }

        app.tap(R.id.activity_create_post_add_tag)
        // Picks tags 2 and 5 in the providing-tags context. The create screen then reads 2 tags,
        // and the backend stores them as the JSON array [2,5].
        app.pickTags(TagContext.ProvidingTags, listOf(2, 5))
        waitUntil { app.shows("2 tags") }
        app.tap(R.id.activity_create_post_button)

        waitUntil { app.currentFragment() is EventFragment && app.shows("Who is at the keynote?") }
        waitUntil { app.shows("Posted") }
        // The query is the post text URL-encoded, with a space as %20 and ? as %3F. single() fails
        // if no post or more than one matches, so no other test may post this text.
        val stored = backend.get("posts?text=Who%20is%20at%20the%20keynote%3F").asJsonArray.single().asJsonObject
        assertEquals(1, stored["eventId"].asInt)
        assertEquals(1, stored["accountId"].asInt)
        assertEquals("[2,5]", stored["tags"].toString())
    }

    @Test
    fun aPostTheBackendDoesNotTakeIsReportedAsFailed() {
        val app = openEvent()
        waitUntil { app.currentFragment() is EventFragment }
        app.tap(R.id.activity_feed_write)
        waitUntil { app.currentFragment() is CreatePostFragment }
        app.type(R.id.activity_create_post_edit, "Lost post")
        // The send happens between the class rule's after() and before() hooks, where the post is
        // expected to fail. finally calls before() even if the wait times out, because the class's
        // other tests use the same backend.
        backend.after()
        try {
            app.tap(R.id.activity_create_post_button)
            waitUntil { app.shows("Your post could not be sent") }
        } finally {
            backend.before()
        }
    }

    @Test
    fun tagsEntryPicksTagsFirstThenPosts() {
        val app = openEvent()
        waitUntil { app.currentFragment() is EventFragment }
        // This entry opens the tag picker first. After tags 1 and 3 are picked, the app lands on
        // the create screen with both tags already attached.
        app.tap(R.id.activity_feed_tags)
        app.pickTags(TagContext.ProvidingTags, listOf(1, 3))
        waitUntil { app.currentFragment() is CreatePostFragment && app.shows("2 tags") }
        app.type(R.id.activity_create_post_edit, "Tagged first")
        app.tap(R.id.activity_create_post_button)
        // Waiting for exactly one match lets the send finish before the stored tags are read.
        waitUntil { backend.get("posts?text=Tagged%20first").asJsonArray.size() == 1 }
        assertEquals("[1,3]", backend.get("posts?text=Tagged%20first").asJsonArray[0].asJsonObject["tags"].toString())
    }

    @Test
    fun postsAPhotoFromThePicker() {
        val application = ApplicationProvider.getApplicationContext<Application>()
        // Camera and storage permissions are granted on Robolectric's shadow of the application
        // before the photo entry is tapped.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        val photo = File(application.cacheDir, "photo.png")
        // Writes a real 8×8 PNG into the cache directory, so the Uri handed back points at a
        // decodable file.
        photo.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val app = openEvent()
        waitUntil { app.currentFragment() is EventFragment }
        app.tap(R.id.activity_feed_photo)
        var picker: Intent? = null
        // The picker may start after the tap returns, so the next started intent is peeked on each
        // poll until one appears. Peeking leaves it in place for receiveResult below.
        waitUntil { app.onActivity { picker = shadowOf(it).peekNextStartedActivityForResult()?.intent }; picker != null }
        assertEquals(Intent.ACTION_GET_CONTENT, picker!!.action)
        assertEquals("image/*", picker!!.type)
        // Hands the file Uri back as the picker's RESULT_OK result, as a gallery app would.
        app.onActivity { shadowOf(it).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo))) }
        waitUntil { app.shows("Change Photo") }
        app.type(R.id.activity_create_post_edit, "My photo")
        app.tap(R.id.activity_create_post_button)

        waitUntil { backend.get("posts?text=My%20photo").asJsonArray.size() == 1 }
        // The file given was a PNG, yet the stored image must be a base64 JPEG data URI, so the
        // post carries a re-encoded image.
        assertTrue(backend.get("posts?text=My%20photo").asJsonArray[0].asJsonObject["image"].asString.startsWith("data:image/jpeg;base64,"))
    }
}
