/*
 * Binds each invitation into a request row that shows the answer given so far and its reason. It
 * maps taps on Accept, Decline and More into Action values that carry the invitation. Decline on
 * an invitation already rejected becomes EditReason, so a second tap reopens the reason instead of
 * declining again.
 */
package com.cs.feature.event.schedule.requests.requestList

import com.cs.db.event.meeting.invitation.MeetingInvitationEntity
import com.cs.db.event.meeting.invitation.RegistrationState
import com.cs.feature.event.R
import com.cs.feature.event.databinding.ItemMeetingRequestBinding
import com.cs.feature.meeting.meetingTime
import com.cs.ui.recyclerview.adapter.SimpleListAdapter
import javax.inject.Inject
import kotlinx.coroutines.flow.map

/** Requests with their answer so far; Accept, Decline (or, once declined, its reason) and More. */
class RequestsAdapter @Inject constructor() : SimpleListAdapter<MeetingInvitationEntity, ItemMeetingRequestBinding>(
    ItemMeetingRequestBinding::inflate,
    { binding, request ->
        binding.requestName.text = request.meeting.name
        binding.requestTime.text = request.meeting.meetingTime()
        /**
         * Joins the answer's name and the reason with ": ", so a rejection with reason busy reads
         * "Rejected: busy". An answer without a reason shows only its name, and with neither the
         * text is empty.
         */
        binding.requestStatus.text = listOfNotNull(request.pendingInviteResponse?.name, request.reason).joinToString(": ")
    },
    { holder -> holder.binding.apply { listOf(requestAccept, requestDecline, requestMore).forEach { it.setOnClickListener(holder) } } }
) {
    // Only Accept, Decline and More get the holder as their listener, so every other id here comes
    // from More.
    val actions = clicks.map {
        when (it.view.id) {
            R.id.request_accept -> Action.Accept(it.item)
            R.id.request_decline ->
                if (it.item.pendingInviteResponse == RegistrationState.Rejected) Action.EditReason(it.item) else Action.Decline(it.item)
            else -> Action.ViewMore(it.item)
        }
    }

    // Each subclass carries the tapped invitation in meeting, so a single collector can read it
    // whatever the action.
    sealed class Action(val meeting: MeetingInvitationEntity) {
        class Accept(meeting: MeetingInvitationEntity) : Action(meeting)
        class Decline(meeting: MeetingInvitationEntity) : Action(meeting)
        class EditReason(meeting: MeetingInvitationEntity) : Action(meeting)
        class ViewMore(meeting: MeetingInvitationEntity) : Action(meeting)
    }
}
