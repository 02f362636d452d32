/*
 * Builds the NavRequests out of the company search. They go to the create screen with dismiss, or
 * to the confirmation screen with companyId and dismiss, under the keys that
 * CompanyCreateFragmentArgs and CompanySearchConfirmationFragmentArgs read.
 */
package com.cs.feature.signup.company.search

import androidx.core.os.bundleOf
import androidx.navigation.NavDirections
import com.cs.feature.signup.R
import com.cs.ui.route.NavRequest

public class CompanySearchFragmentDirections private constructor() {
  public companion object {
    public fun actionCompanySearchFragmentToCompanyCreateFragment(dismiss: Boolean): NavDirections =
      NavRequest(R.id.action_companySearchFragment_to_companyCreateFragment, bundleOf("dismiss" to dismiss))

    public fun actionCompanySearchFragmentToCompanySearchConfirmationFragment(companyId: Int, dismiss: Boolean): NavDirections =
      NavRequest(
        R.id.action_companySearchFragment_to_companySearchConfirmationFragment,
        bundleOf("companyId" to companyId, "dismiss" to dismiss)
      )
  }
}
