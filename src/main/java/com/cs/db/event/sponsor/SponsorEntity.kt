/*
 * A sponsor of an event, with an optional description, icon and background.
 */
package com.cs.db.event.sponsor

data class SponsorEntity(
    val id: Int,
    val eventId: Int,
    val name: String,
    val description: String?,
    val icon: String?,
    val background: String?
)
