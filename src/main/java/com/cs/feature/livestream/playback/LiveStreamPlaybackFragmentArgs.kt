/*
 * Reads the playback screen's event and livestream ids back from its bundle. A missing key reads
 * as 0, as Bundle.getInt gives.
 */
package com.cs.feature.livestream.playback

import android.os.Bundle
import androidx.navigation.NavArgs

public data class LiveStreamPlaybackFragmentArgs(
  public val eventId: Int,
  public val livestreamId: Int,
) : NavArgs {
  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): LiveStreamPlaybackFragmentArgs =
        LiveStreamPlaybackFragmentArgs(bundle.getInt("eventId"), bundle.getInt("livestreamId"))
  }
}
