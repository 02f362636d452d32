/*
 * Builds the navigation requests out of the request list screen, each a NavRequest with its action
 * id and argument bundle. The reason dialog gets the event, the meeting type and the meeting id.
 * The batch invitation screen gets the event and the meeting type.
 */
package com.cs.feature.event.schedule.requests.requestList

import androidx.core.os.bundleOf
import androidx.navigation.NavDirections
import com.cs.db.event.meeting.MeetingType
import com.cs.feature.event.R
import com.cs.ui.route.NavRequest

public class RequestsListFragmentDirections private constructor() {
  public companion object {
    /**
     * ReasonDialogFragment reads meetingId to find the invitation and prefill its reason. It reads
     * eventId to create the list's view model.
     */
    public fun actionRequestListFragmentToReasonDialogFragment(eventId: Int, meetingType: MeetingType, meetingId: Int): NavDirections =
        NavRequest(R.id.action_requestListFragment_to_reasonDialogFragment,
            bundleOf("eventId" to eventId, "meetingType" to meetingType, "meetingId" to meetingId))

    /** A batch of invitations is one new meeting with everyone invited to it: the create-meeting screens. */
    public fun actionRequestListFragmentToBatchInvitationFragment(eventId: Int, meetingType: MeetingType): NavDirections =
        NavRequest(R.id.action_requestListFragment_to_batchInvitationFragment, bundleOf("eventId" to eventId, "meetingType" to meetingType))
  }
}
