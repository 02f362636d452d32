/*
 * Reads the search screen's dismiss flag from a Bundle; fromBundle throws IllegalArgumentException
 * when the key is missing.
 */
package com.cs.feature.signup.company.search

import android.os.Bundle
import androidx.navigation.NavArgs

public data class CompanySearchFragmentArgs(
  public val dismiss: Boolean,
) : NavArgs {
  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): CompanySearchFragmentArgs {
      require(bundle.containsKey("dismiss")) { "Required argument \"dismiss\" is missing" }
      return CompanySearchFragmentArgs(bundle.getBoolean("dismiss"))
    }
  }
}
