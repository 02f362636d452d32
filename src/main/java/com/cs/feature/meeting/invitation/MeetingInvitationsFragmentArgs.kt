/*
 * Reads the invitations screen's event id from a bundle; a missing one reads as 0.
 */
package com.cs.feature.meeting.invitation

import android.os.Bundle
import androidx.navigation.NavArgs

public data class MeetingInvitationsFragmentArgs(
  public val eventId: Int,
) : NavArgs {
  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): MeetingInvitationsFragmentArgs = MeetingInvitationsFragmentArgs(bundle.getInt("eventId"))
  }
}
