/*
 * Builds the navigation action from livestream detail to playback. The event and livestream ids go
 * under the keys that LiveStreamPlaybackFragmentArgs.fromBundle reads back.
 */
package com.cs.feature.livestream.detail

import androidx.core.os.bundleOf
import androidx.navigation.NavDirections
import com.cs.feature.livestream.R

public class LiveStreamDetailFragmentDirections private constructor() {
  public companion object {
    public fun actionLiveStreamDetailFragmentToLiveStreamPlaybackFragment(eventId: Int, livestreamId: Int): NavDirections =
        object : NavDirections {
          override val actionId: Int = R.id.action_liveStreamDetailFragment_to_liveStreamPlaybackFragment
          override val arguments = bundleOf("eventId" to eventId, "livestreamId" to livestreamId)
        }
  }
}
