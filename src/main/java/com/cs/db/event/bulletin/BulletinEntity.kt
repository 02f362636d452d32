/*
 * One bulletin of an event; Diffable lets lists tell bulletins apart by id.
 */
package com.cs.db.event.bulletin

import com.cs.data.Diffable
import org.threeten.bp.LocalDateTime

data class BulletinEntity(
    override val id: Int,
    val eventId: Int,
    val postType: String,
    val sentAt: LocalDateTime,
    val post: String
) : Diffable<Int>
