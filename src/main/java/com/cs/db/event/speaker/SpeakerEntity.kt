package com.cs.db.event.speaker

import com.cs.data.Diffable

data class SpeakerEntity(
    override val id: Int,
    val name: String,
    val title: String?,
    val smallImage: String?
) : Diffable<Int>
