/*
 * A speaker of an event; Diffable lets lists tell speakers apart by id, and fullName joins the
 * names.
 */
package com.cs.db.event.speaker

import com.cs.data.Diffable

data class SpeakerEntity(
    override val id: Int,
    val eventId: Int,
    val firstName: String,
    val lastName: String,
    val title: String?,
    val smallImage: String?,
    val bio: String?,
    val companyId: Int?,
    val tags: List<Int>?
) : Diffable<Int>
