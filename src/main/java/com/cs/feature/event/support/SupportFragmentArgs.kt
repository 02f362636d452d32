/*
 * Reads the support screen's event id from a Bundle; it is 0 when the key is missing.
 */
package com.cs.feature.event.support

import android.os.Bundle
import androidx.navigation.NavArgs

public data class SupportFragmentArgs(
  public val eventId: Int,
) : NavArgs {
  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): SupportFragmentArgs = SupportFragmentArgs(bundle.getInt("eventId"))
  }
}
