package com.cs.db.notes

import com.cs.data.Diffable

/** A note the account wrote for an event. */
data class NoteEntity(
    override val id: Int,
    val eventId: Int,
    val title: String?,
    val content: String?
) : Diffable<Int>
