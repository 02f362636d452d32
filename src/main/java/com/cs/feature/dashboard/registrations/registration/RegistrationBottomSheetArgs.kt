/*
 * Reads the registration bottom sheet's required registration id back out of its navigation
 * Bundle.
 */
package com.cs.feature.dashboard.registrations.registration

import android.os.Bundle
import androidx.navigation.NavArgs

public data class RegistrationBottomSheetArgs(
  public val registrationId: Int,
) : NavArgs {
  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): RegistrationBottomSheetArgs {
      bundle.setClassLoader(RegistrationBottomSheetArgs::class.java.classLoader)
      // Bundle.getInt returns 0 for a missing key, so this explicit check is what turns an absent
      // id into an error.
      if (!bundle.containsKey("registrationId")) {
        throw IllegalArgumentException("Required argument \"registrationId\" is missing and does not have an android:defaultValue")
      }
      return RegistrationBottomSheetArgs(bundle.getInt("registrationId"))
    }
  }
}
