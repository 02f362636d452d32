package com.cs.db.event.livestream

import org.threeten.bp.LocalDateTime

/** A livestream: watched in the app from its HLS [url] or YouTube video [youtubeId], else on its [website]. */
data class LiveStreamEntity(
    val id: Int,
    val name: String,
    val streamId: String?,
    val streamPassword: String?,
    val startTime: LocalDateTime,
    val endTime: LocalDateTime,
    val url: String?,
    val youtubeId: String?,
    val website: String?,
    val chatEnabled: Boolean
)
