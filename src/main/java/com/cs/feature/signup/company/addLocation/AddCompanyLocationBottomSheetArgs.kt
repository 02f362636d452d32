/*
 * Reads the add-location sheet's companyId from a Bundle. require throws IllegalArgumentException
 * when it is absent; -1 means a company not made yet.
 */
package com.cs.feature.signup.company.addLocation

import android.os.Bundle
import androidx.navigation.NavArgs

public data class AddCompanyLocationBottomSheetArgs(
  public val companyId: Int,
) : NavArgs {
  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): AddCompanyLocationBottomSheetArgs {
      require(bundle.containsKey("companyId")) { "Required argument \"companyId\" is missing" }
      return AddCompanyLocationBottomSheetArgs(bundle.getInt("companyId"))
    }
  }
}
