// Stand-in for android-youtube-player 10.x, a video renderer that can't run here: a view whose
// player plays nothing, only keeps the video asked for and its state, and tells its listeners.
// Written from the app's calls only.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views

import android.content.Context
import android.widget.FrameLayout
import androidx.lifecycle.DefaultLifecycleObserver
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerState
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener

class YouTubePlayerView(context: Context) : FrameLayout(context), DefaultLifecycleObserver {
    var enableAutomaticInitialization = true
    val playerUiController = UiController()
    private val listeners = mutableListOf<AbstractYouTubePlayerListener>()

    var videoId: String? = null
        private set
    var state = PlayerState.UNSTARTED
        private set

    private val player = object : YouTubePlayer {
        override fun loadVideo(videoId: String, startSeconds: Float) {
            this@YouTubePlayerView.videoId = videoId
            play()
        }

        override fun play() = tell(PlayerState.PLAYING)

        override fun pause() = tell(PlayerState.PAUSED)

        private fun tell(state: PlayerState) {
            this@YouTubePlayerView.state = state
            listeners.forEach { it.onStateChange(this, state) }
        }
    }

    /** The listener hears onReady once the view is shown. */
    fun addYouTubePlayerListener(listener: AbstractYouTubePlayerListener): Boolean {
        post { listener.onReady(player) }
        return listeners.add(listener)
    }

    class UiController {
        fun showYouTubeButton(show: Boolean) = this
        fun showVideoTitle(show: Boolean) = this
        fun enableLiveVideoUi(enable: Boolean) = this
        fun showPlayPauseButton(show: Boolean) = this
        fun showUi(show: Boolean) = this
    }
}
