/*
 * Tests event 1's livestreams from the detail screen on. It covers times, copying the stream id,
 * adding to the calendar, and opening the website when there is no stream. It also covers an HLS
 * stream with chat, full screen and picture-in-picture, a YouTube video's play and pause, and chat
 * channels. openLivestream lands each test on a stream's detail screen. Watch then opens
 * LiveStreamPlaybackFragment, where the HLS stream runs in exoPlayer and the video in a
 * YouTubePlayerView.
 */
package com.cs.feature.livestream

import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import androidx.test.platform.app.InstrumentationRegistry
import com.cs.api.event.livestream.LiveStreamableType
import com.cs.feature.livestream.chat.ChatFragment
import com.cs.feature.livestream.detail.LiveStreamDetailFragment
import com.cs.feature.livestream.playback.LiveStreamPlaybackFragment
import com.galsalix.pmbc.AppTest.await
import com.galsalix.pmbc.AppTest.graph
import com.galsalix.pmbc.AppTest.isShown
import com.galsalix.pmbc.AppTest.launchSignedIn
import com.galsalix.pmbc.AppTest.navigate
import com.galsalix.pmbc.AppTest.shows
import com.galsalix.pmbc.AppTest.startedActivity
import com.galsalix.pmbc.AppTest.tap
import com.galsalix.pmbc.AppTest.view
import com.galsalix.pmbc.AppTest.waitUntil
import com.galsalix.pmbc.Backend
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerState
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import io.getstream.chat.android.ui.message.input.MessageInputView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LivestreamTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = Backend()

        /** The app on the event's livestream [name], its detail screen shown. */
        fun openLivestream(name: String) = launchSignedIn().also {
            // Opens the livestream list for event 1 of type Event, then taps the named stream and
            // waits for its detail screen.
            it.navigate(R.id.livestream_list_graph, bundleOf("eventId" to 1, "type" to LiveStreamableType.Event))
            it.tap(name)
            it.await(LiveStreamDetailFragment::class.java, name)
        }
    }

    @Test
    fun detailShowsTimesCopiesTheStreamIdAndAddsToTheCalendar() {
        val app = openLivestream("Opening keynote")
        waitUntil { app.shows("9:00 – 10:00 AM") && app.shows("Mar") && app.shows("keynote-01") && app.shows("loom") }
        app.tap("keynote-01")
        // Tapping the stream id must put exactly that text on the clipboard as its first item.
        app.onActivity { assertEquals("keynote-01", it.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text) }
        app.tap(R.id.livestream_add_to_calendar)
        val calendar = app.startedActivity()!!
        // The calendar intent is ACTION_INSERT with the stream's name as its title extra.
        assertEquals(Intent.ACTION_INSERT, calendar.action)
        assertEquals("Opening keynote", calendar.getStringExtra("title"))
    }

    @Test
    fun aLivestreamWithoutAStreamOpensItsWebsite() {
        val app = openLivestream("Partner webinar")
        app.tap("Watch")
        waitUntil { app.startedActivity()?.dataString == "https://webinar.example/partners" }
    }

    @Test
    fun playsTheHlsStreamWithChatFullScreenPictureInPictureAndTheEvent() {
        val app = openLivestream("Opening keynote")
        app.tap("Watch")
        val playback = app.await(LiveStreamPlaybackFragment::class.java, "Opening keynote")
        // Polls until the player's current item is the stream's m3u8 URL, which may be set after
        // the screen first shows.
        waitUntil { playback.exoPlayer.get().currentMediaItem?.playbackProperties?.uri.toString() == "https://streams.example/keynote.m3u8" }

        app.onActivity { app.view<MessageInputView>(R.id.live_stream_playback_chat_input).input.setText("Hello all") }
        app.tap("Send")
        waitUntil { app.shows("Hello all") }

        app.tap(R.id.live_stream_fullscreen)
        // Full screen hides the details and asks for landscape, and tapping again brings the
        // details back.
        waitUntil { !app.isShown(R.id.live_stream_playback_details_title) }
        app.onActivity { assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, it.requestedOrientation) }
        app.tap(R.id.live_stream_fullscreen)
        waitUntil { app.isShown(R.id.live_stream_playback_details_title) }

        // Leaving the app, as through Home, must put the activity into picture-in-picture.
        app.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(it) }
        app.onActivity { assertTrue(it.isInPictureInPictureMode) }
        // The mode change is delivered by hand: entering hides the details, and leaving shows them
        // again.
        app.onActivity { it.onPictureInPictureModeChanged(true, it.resources.configuration) }
        waitUntil { !app.isShown(R.id.live_stream_playback_details_title) }
        app.onActivity { it.onPictureInPictureModeChanged(false, it.resources.configuration) }
        waitUntil { app.isShown(R.id.live_stream_playback_details_title) }

        app.tap("Event")
        waitUntil { app.graph() == R.id.description_graph }
    }

    @Test
    fun playsAndPausesAYouTubeVideo() {
        val app = openLivestream("Workshop replay")
        app.tap("Watch")
        app.await(LiveStreamPlaybackFragment::class.java, "Workshop replay")
        // The as? cast lets the wait keep polling until the player view is added and reports
        // PLAYING.
        waitUntil { (app.view<FrameLayout>(R.id.live_stream_playback).getChildAt(0) as? YouTubePlayerView)?.state == PlayerState.PLAYING }
        val player = app.view<FrameLayout>(R.id.live_stream_playback).getChildAt(0) as YouTubePlayerView
        // The player must hold the workshop's video id.
        assertEquals("M7lc1UVf-VE", player.videoId)
        app.tap(R.id.live_stream_play_pause)
        waitUntil { player.state == PlayerState.PAUSED }
        // The chat input is hidden while this video plays.
        assertFalse(app.isShown(R.id.live_stream_playback_chat_input))
    }

    @Test
    fun chatsOfAChannelTypeOpenAndTakeMessages() {
        val app = launchSignedIn()
        // With a channel type and chat id, chat_graph opens that chat directly. Without the id it
        // lists the type's channels, each named type:id.
        app.navigate(R.id.chat_graph, bundleOf("channel" to "messaging", "chatId" to "team"))
        app.await(ChatFragment::class.java)
        app.onActivity { app.view<MessageInputView>(R.id.chat_input).input.setText("See you at the booth") }
        app.tap("Send")
        waitUntil { app.shows("See you at the booth") }
        app.navigate(R.id.chat_graph, bundleOf("channel" to "messaging"))
        // Reopening messaging:team from the list must show the earlier message and the input.
        app.tap("messaging:team")
        waitUntil { app.shows("See you at the booth") && app.isShown(R.id.chat_input) }
    }
}
