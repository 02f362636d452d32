/*
 * Reads the create-meeting screen's arguments from a navigation bundle.
 */
package com.cs.feature.meeting.create

import android.os.Bundle
import androidx.navigation.NavArgs

/** createMeetingRoute's arguments: the accounts to invite and the meeting's tags, by id. */
public class CreateMeetingFragmentArgs(
  public val eventId: Int,
  public val participants: IntArray,
  public val providingTags: IntArray,
  public val seekingTags: IntArray,
) : NavArgs {
  public companion object {
    /**
     * Missing arrays become empty, and a missing eventId reads as 0, Bundle.getInt's default, so
     * an absent argument never throws here.
     */
    @JvmStatic
    public fun fromBundle(bundle: Bundle): CreateMeetingFragmentArgs = CreateMeetingFragmentArgs(
        bundle.getInt("eventId"),
        bundle.getIntArray("participants") ?: IntArray(0),
        bundle.getIntArray("providingTags") ?: IntArray(0),
        bundle.getIntArray("seekingTags") ?: IntArray(0)
    )
  }
}
