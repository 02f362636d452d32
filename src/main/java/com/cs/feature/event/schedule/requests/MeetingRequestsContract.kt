package com.cs.feature.event.schedule.requests

import com.cs.db.event.meeting.MeetingType
import com.cs.db.event.meeting.invitation.MeetingInvitationEntity

object MeetingRequestsContract {
    sealed class RequestItem {
        /** The [pendingInvites] of one [meetingType], which open its list of requests. */
        data class RequestType(val pendingInvites: Int, val companyName: CharSequence?, val meetingType: MeetingType) : RequestItem()

        /** One request, answered in place. */
        data class Request(val invitation: MeetingInvitationEntity) : RequestItem()
    }
}

sealed class RequestItemClickEvent {
    data class Accept(val invitation: MeetingInvitationEntity) : RequestItemClickEvent()
    data class Reject(val invitation: MeetingInvitationEntity) : RequestItemClickEvent()
}
