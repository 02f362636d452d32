/*
 * Reads a livestream detail screen's event id and livestream id from a Bundle, 0 when missing.
 * AgendaViewModel and SessionViewModel send both under these keys.
 */
package com.cs.feature.livestream.detail

import android.os.Bundle
import androidx.navigation.NavArgs

public data class LiveStreamDetailFragmentArgs(
  public val eventId: Int,
  public val livestreamId: Int,
) : NavArgs {
  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): LiveStreamDetailFragmentArgs =
        LiveStreamDetailFragmentArgs(bundle.getInt("eventId"), bundle.getInt("livestreamId"))
  }
}
