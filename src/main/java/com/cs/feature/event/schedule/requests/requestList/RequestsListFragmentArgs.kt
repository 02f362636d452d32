/*
 * Reads the request list screen's arguments from a Bundle: the event id, which is 0 when missing,
 * and the meeting type, stored as a Serializable under meetingType.
 */
package com.cs.feature.event.schedule.requests.requestList

import android.os.Bundle
import androidx.navigation.NavArgs
import com.cs.db.event.meeting.MeetingType

public data class RequestsListFragmentArgs(
  public val eventId: Int,
  public val meetingType: MeetingType,
) : NavArgs {
  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): RequestsListFragmentArgs =
        RequestsListFragmentArgs(bundle.getInt("eventId"), bundle.getSerializable("meetingType") as MeetingType)
  }
}
