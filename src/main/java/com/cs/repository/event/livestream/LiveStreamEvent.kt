package com.cs.repository.event.livestream

/** What a livestream's player shows: nothing, an HLS stream, a YouTube video, the end of the stream, or an error. */
sealed class LiveStreamEvent {
    object None : LiveStreamEvent()
    data class EmbeddedEvent(val url: String) : LiveStreamEvent()
    data class YouTubeEvent(val videoId: String) : LiveStreamEvent()
    object Disconnect : LiveStreamEvent()
    object Error : LiveStreamEvent()
}
