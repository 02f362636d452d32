/*
 * Reads the confirmation screen's companyId and dismiss from a Bundle. fromBundle throws
 * IllegalArgumentException unless both keys are present, so neither has a default.
 */
package com.cs.feature.signup.company.confirmation

import android.os.Bundle
import androidx.navigation.NavArgs

public data class CompanySearchConfirmationFragmentArgs(
  public val companyId: Int,
  public val dismiss: Boolean,
) : NavArgs {
  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): CompanySearchConfirmationFragmentArgs {
      require(bundle.containsKey("companyId") && bundle.containsKey("dismiss")) { "Required arguments are missing" }
      return CompanySearchConfirmationFragmentArgs(bundle.getInt("companyId"), bundle.getBoolean("dismiss"))
    }
  }
}
