/*
 * Reads the bulletin post screen's event and bulletin ids from a navigation Bundle, under the keys
 * the board's directions write.
 */
package com.cs.feature.bulletin.detail

import android.os.Bundle
import androidx.navigation.NavArgs

public data class BulletinFragmentArgs(
  public val argEventId: Int,
  public val argBulletinId: Int,
) : NavArgs {
  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): BulletinFragmentArgs {
      bundle.setClassLoader(BulletinFragmentArgs::class.java.classLoader)
      // Both keys are checked, since getInt would turn either missing one into 0. Either one
      // missing is enough to throw.
      if (!bundle.containsKey("argEventId") || !bundle.containsKey("argBulletinId")) {
        throw IllegalArgumentException("Required arguments \"argEventId\" and \"argBulletinId\" must both be given")
      }
      return BulletinFragmentArgs(bundle.getInt("argEventId"), bundle.getInt("argBulletinId"))
    }
  }
}
