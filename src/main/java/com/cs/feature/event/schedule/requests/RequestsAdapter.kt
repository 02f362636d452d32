/*
 * Binds each pending request's meeting name and time into a request row and hides the status and
 * More views. It maps taps on Accept and Decline into RequestItemClickEvent values. Both the bind
 * lambda and actions cast each item to RequestItem.Request, so only Request items may be
 * submitted.
 */
package com.cs.feature.event.schedule.requests

import androidx.core.view.isVisible
import com.cs.feature.event.R
import com.cs.feature.event.databinding.ItemMeetingRequestBinding
import com.cs.feature.event.schedule.requests.MeetingRequestsContract.RequestItem
import com.cs.feature.meeting.meetingTime
import com.cs.ui.recyclerview.adapter.SimpleListAdapter
import javax.inject.Inject
import kotlinx.coroutines.flow.mapNotNull

/** Requests with Accept and Decline, which reach [actions]. */
class RequestsAdapter @Inject constructor() : SimpleListAdapter<RequestItem, ItemMeetingRequestBinding>(
    ItemMeetingRequestBinding::inflate,
    { binding, item ->
        val meeting = (item as RequestItem.Request).invitation.meeting
        binding.requestName.text = meeting.name
        binding.requestTime.text = meeting.meetingTime()
        binding.requestStatus.isVisible = false
        binding.requestMore.isVisible = false
    },
    { holder -> holder.binding.apply { requestAccept.setOnClickListener(holder); requestDecline.setOnClickListener(holder) } }
) {
    // Only Accept and Decline get the holder as their listener. Any other view id maps to null,
    // and mapNotNull drops it.
    val actions = clicks.mapNotNull {
        val invitation = (it.item as RequestItem.Request).invitation
        when (it.view.id) {
            R.id.request_accept -> RequestItemClickEvent.Accept(invitation)
            R.id.request_decline -> RequestItemClickEvent.Reject(invitation)
            else -> null
        }
    }
}
