package com.cs.db.event.livestream

import org.threeten.bp.LocalDateTime

data class LiveStreamEntity(
    val id: Int,
    val name: String,
    val streamId: String?,
    val streamPassword: String?,
    val startTime: LocalDateTime,
    val endTime: LocalDateTime
)
