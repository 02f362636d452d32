/*
 * Reads the companies list's arguments from a Bundle: a required event id, and a select flag that
 * makes taps pick companies instead of opening them.
 */
package com.cs.feature.company.list

import android.os.Bundle
import androidx.navigation.NavArgs

public data class CompaniesFragmentArgs(
  public val eventId: Int,
  public val select: Boolean = false,
) : NavArgs {
  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): CompaniesFragmentArgs {
      bundle.setClassLoader(CompaniesFragmentArgs::class.java.classLoader)
      if (!bundle.containsKey("eventId")) {
        throw IllegalArgumentException("Required argument \"eventId\" is missing and does not have an android:defaultValue")
      }
      // A missing select key reads as false, the same default the constructor uses.
      return CompaniesFragmentArgs(bundle.getInt("eventId"), bundle.getBoolean("select", false))
    }
  }
}
