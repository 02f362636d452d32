// Stand-in for android-youtube-player 10.x (a video renderer): what a player tells its listeners.
// Written from the app's calls only.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer

abstract class AbstractYouTubePlayerListener {
    open fun onReady(youTubePlayer: YouTubePlayer) = Unit
    open fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerConstants.PlayerState) = Unit
}
