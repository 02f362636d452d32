/*
 * Reads the create screen's dismiss flag from a Bundle; fromBundle throws IllegalArgumentException
 * when the key is absent.
 */
package com.cs.feature.signup.company.create

import android.os.Bundle
import androidx.navigation.NavArgs

public data class CompanyCreateFragmentArgs(
  public val dismiss: Boolean,
) : NavArgs {
  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): CompanyCreateFragmentArgs {
      require(bundle.containsKey("dismiss")) { "Required argument \"dismiss\" is missing" }
      return CompanyCreateFragmentArgs(bundle.getBoolean("dismiss"))
    }
  }
}
