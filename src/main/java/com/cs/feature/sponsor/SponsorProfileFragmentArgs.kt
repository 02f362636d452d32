/*
 * Holds the sponsor profile's navigation arguments. fromBundle reads eventId and sponsorId as
 * ints, and Bundle.getInt gives 0 for a missing key.
 */
package com.cs.feature.sponsor

import android.os.Bundle
import androidx.navigation.NavArgs

public data class SponsorProfileFragmentArgs(
  public val eventId: Int,
  public val sponsorId: Int,
) : NavArgs {
  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): SponsorProfileFragmentArgs =
        SponsorProfileFragmentArgs(bundle.getInt("eventId"), bundle.getInt("sponsorId"))
  }
}
