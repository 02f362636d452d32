/*
 * Reads an exhibitor screen's event id and exhibitor id from a Bundle; each is 0 when its key is
 * missing.
 */
package com.cs.feature.exhibitor

import android.os.Bundle
import androidx.navigation.NavArgs

public data class ExhibitorFragmentArgs(
  public val eventId: Int,
  public val exhibitorId: Int,
) : NavArgs {
  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): ExhibitorFragmentArgs =
        ExhibitorFragmentArgs(bundle.getInt("eventId"), bundle.getInt("exhibitorId"))
  }
}
