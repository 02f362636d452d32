package com.cs.feature.match

import android.os.Bundle
import androidx.navigation.NavArgs

/** The arguments of match_profile_graph: the account (-1 for the signed-in one) and the event (-1 for none). */
public data class MatchProfileGraphArgs(
  public val accountId: Int,
  public val eventId: Int,
) : NavArgs {
  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): MatchProfileGraphArgs =
        MatchProfileGraphArgs(bundle.getInt("accountId", -1), bundle.getInt("eventId", -1))
  }
}
