/*
 * Formats a meeting's day and times into one line for meeting lists and details.
 */
package com.cs.feature.meeting

import com.cs.db.event.meeting.MeetingEntity
import org.threeten.bp.format.DateTimeFormatter

private val dayFormat = DateTimeFormatter.ofPattern("MMM d")

/** When the meeting is, "Mar 10, 14:00–14:30". */
fun MeetingEntity.meetingTime() = "${dayFormat.format(day)}, $startTime–$endTime"
