package com.cs.db.event.exhibitor

data class ExhibitorEntity(
    val id: Int,
    val eventId: Int,
    val name: String,
    val icon: String?,
    val headerImage: String?
)
