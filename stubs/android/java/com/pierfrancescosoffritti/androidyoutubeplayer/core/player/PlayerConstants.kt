// Stand-in for android-youtube-player 10.x, a video renderer no registry here serves at that
// version: its player states. Written from the app's calls only.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player

object PlayerConstants {
    enum class PlayerState { UNSTARTED, PLAYING, PAUSED }
}
