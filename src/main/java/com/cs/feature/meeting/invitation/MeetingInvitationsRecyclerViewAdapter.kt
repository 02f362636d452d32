/*
 * Binds meetings to request rows and turns Accept and Decline taps into invitation click events
 * carrying the invitation's id.
 */
package com.cs.feature.meeting.invitation

import androidx.core.view.isVisible
import com.cs.db.event.meeting.invitation.MeetingInvitationEntity
import com.cs.db.event.meeting.invitation.RegistrationState
import com.cs.feature.meeting.R
import com.cs.feature.meeting.databinding.ItemMeetingRequestBinding
import com.cs.feature.meeting.meetingTime
import com.cs.ui.recyclerview.adapter.SimpleListAdapter
import kotlinx.coroutines.flow.mapNotNull
import com.cs.feature.meeting.invitation.ClickEvent as InvitationClick

/** Meetings with their place and time; one still to answer has Accept and Decline. */
class MeetingInvitationsRecyclerViewAdapter : SimpleListAdapter<MeetingInvitationEntity, ItemMeetingRequestBinding>(
    ItemMeetingRequestBinding::inflate,
    { binding, invitation ->
        val pending = invitation.pendingInviteResponse == RegistrationState.Pending
        binding.requestName.text = invitation.meeting.name
        binding.requestTime.text = invitation.meeting.meetingTime()
        /**
         * The status line shows the location.
         */
        binding.requestStatus.text = invitation.meeting.location
        /**
         * Both buttons are set on every bind, shown or hidden, so a recycled row never keeps
         * another invitation's buttons.
         */
        binding.requestAccept.isVisible = pending
        binding.requestDecline.isVisible = pending
        /**
         * More is always hidden in this list.
         */
        binding.requestMore.isVisible = false
    },
    { holder -> holder.binding.apply { requestAccept.setOnClickListener(holder); requestDecline.setOnClickListener(holder) } }
) {
    // ClickEvent here would name the list adapter's own; this file's is the invitation's.
    val events = clicks.mapNotNull<SimpleListAdapter.ClickEvent<MeetingInvitationEntity>, InvitationClick> {
        // Only the two buttons have the holder as click listener; any other view id maps to null
        // and is dropped.
        when (it.view.id) {
            R.id.request_accept -> InvitationClick.AcceptInvitation(it.item.id)
            R.id.request_decline -> InvitationClick.DeclineInvitation(it.item.id)
            else -> null
        }
    }
}
