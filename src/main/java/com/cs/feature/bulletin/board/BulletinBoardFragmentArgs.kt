/*
 * Reads the bulletin board screen's one required argument, the event id, out of a navigation
 * Bundle.
 */
package com.cs.feature.bulletin.board

import android.os.Bundle
import androidx.navigation.NavArgs

public data class BulletinBoardFragmentArgs(
  public val eventId: Int,
) : NavArgs {
  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): BulletinBoardFragmentArgs {
      bundle.setClassLoader(BulletinBoardFragmentArgs::class.java.classLoader)
      // The key is checked first because getInt gives 0 for a missing key, which would otherwise
      // pass silently as event 0.
      if (!bundle.containsKey("eventId")) {
        throw IllegalArgumentException("Required argument \"eventId\" is missing and does not have an android:defaultValue")
      }
      return BulletinBoardFragmentArgs(bundle.getInt("eventId"))
    }
  }
}
