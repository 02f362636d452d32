/*
 * Reads the landing screen's arguments from a bundle. Both are optional and come back null when
 * their key is absent.
 */
package com.cs.feature.login.landing

import android.os.Bundle
import androidx.navigation.NavArgs

public data class LandingFragmentArgs(
  public val pagesQuery: String? = null,
  public val pages: IntArray? = null,
) : NavArgs {
  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): LandingFragmentArgs =
      LandingFragmentArgs(bundle.getString("pagesQuery"), bundle.getIntArray("pages"))
  }
}
