package com.cs.db.event.meeting

import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime

/** The kinds of meeting an attendee is asked to; [text] heads their requests. */
enum class MeetingType(val text: String) { Meeting("Meeting requests"), Demo("Demo requests") }

/**
 * A meeting at an event, set up by [accountId]. One with a [meetingCode] is held as a video call
 * (the video service's key, session and token); one with a [chatId] has a chat.
 */
data class MeetingEntity(
    val id: Int,
    val eventId: Int,
    val accountId: Int,
    val meetingType: MeetingType?,
    val name: String,
    val description: String?,
    val location: String?,
    val day: LocalDate,
    val startTime: LocalTime,
    val endTime: LocalTime,
    val meetingCode: String?,
    val chatId: String?,
    val videoApiKey: String?,
    val videoSessionId: String?,
    val videoToken: String?
)
