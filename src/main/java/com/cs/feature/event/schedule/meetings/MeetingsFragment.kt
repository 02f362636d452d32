package com.cs.feature.event.schedule.meetings

import com.cs.feature.meeting.invitation.MeetingInvitationsFragment

/** The schedule's Meetings tab: the account's meetings and invitations at the event. */
typealias MeetingsFragment = MeetingInvitationsFragment
