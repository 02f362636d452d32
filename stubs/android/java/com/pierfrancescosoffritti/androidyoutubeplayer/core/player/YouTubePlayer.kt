// Stand-in for android-youtube-player 10.x (a video renderer): the player's controls. Written from
// the app's calls only.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player

interface YouTubePlayer {
    fun loadVideo(videoId: String, startSeconds: Float)
    fun play()
    fun pause()
}
