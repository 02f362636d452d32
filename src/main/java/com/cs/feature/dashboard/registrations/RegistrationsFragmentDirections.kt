/*
 * Builds the navigation step from the registrations list to the bottom sheet for one registration.
 */
package com.cs.feature.dashboard.registrations

import android.os.Bundle
import androidx.navigation.NavDirections
import com.cs.feature.dashboard.R

public class RegistrationsFragmentDirections private constructor() {
  private data class ActionRegistrationsFragmentToRegistrationBottomSheet(
    public val registrationId: Int,
  ) : NavDirections {
    public override val actionId: Int = R.id.action_registrationsFragment_to_registrationBottomSheet

    public override val arguments: Bundle
      get() {
        // A fresh Bundle on every read; the key registrationId is the one
        // RegistrationBottomSheetArgs.fromBundle checks for and reads.
        val result = Bundle()
        result.putInt("registrationId", this.registrationId)
        return result
      }
  }

  public companion object {
    public fun actionRegistrationsFragmentToRegistrationBottomSheet(registrationId: Int): NavDirections =
        ActionRegistrationsFragmentToRegistrationBottomSheet(registrationId)
  }
}
