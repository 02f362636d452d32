package com.cs.db.event.meeting.invitation

import com.cs.data.Diffable
import com.cs.db.event.meeting.MeetingEntity

enum class RegistrationState { Pending, Accepted, Rejected }

/** An account's place in a [meeting]: its answer to the invitation, and why it declined. */
data class MeetingInvitationEntity(
    override val id: Int,
    val eventId: Int,
    val meetingId: Int,
    val accountId: Int,
    val pendingInviteResponse: RegistrationState?,
    val reason: String?,
    val meeting: MeetingEntity
) : Diffable<Int>
