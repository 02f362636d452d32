package com.cs.feature.meeting.virtual

import android.os.Bundle
import androidx.navigation.NavArgs

/** A meeting's call by its [meetingCode]; an exhibitor's booth gives [isExhibitor] and the exhibitor's uid. */
public data class VirtualMeetingFragmentArgs(
  public val meetingCode: String,
  public val isExhibitor: Boolean = false,
  public val exhibitorUid: String? = null,
) : NavArgs {
  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): VirtualMeetingFragmentArgs = VirtualMeetingFragmentArgs(
        checkNotNull(bundle.getString("meetingCode")) { "Required argument \"meetingCode\" is missing" },
        bundle.getBoolean("isExhibitor"),
        bundle.getString("exhibitorUid")
    )
  }
}
