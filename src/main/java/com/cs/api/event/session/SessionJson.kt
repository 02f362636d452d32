/*
 * One session of an event's agenda as the backend sends it. Start and end are local times read
 * from ISO text, day names its agenda day, and parentId links a breakout to its parent session.
 */
package com.cs.api.event.session

import org.threeten.bp.LocalTime

data class SessionJson(
    val id: Int,
    val name: String,
    val room: String?,
    val description: String?,
    val slug: String,
    val mandatory: Boolean,
    val breakout: Boolean,
    val full: Boolean,
    val day: AgendaDay,
    val parentId: Int?,
    val surveyId: Int?,
    val surveyResponseId: Int?,
    val startTime: LocalTime,
    val endTime: LocalTime,
    val time: String,
    val thumbImage: String,
    val smallImage: String,
    val mediumImage: String,
    val livestream: Livestream?
) {
    /** [date] is ISO yyyy-MM-dd text. */
    data class AgendaDay(val id: Int, val name: String, val date: String)

    data class Livestream(val id: Int)
}
