/*
 * A named day of an event's agenda, with its calendar date.
 */
package com.cs.db.event.session

import org.threeten.bp.LocalDate

data class DayEntity(
    val id: Int,
    val eventId: Int,
    val name: String,
    val date: LocalDate
)
