package com.cs.feature.signup.company.create

import androidx.core.os.bundleOf
import androidx.navigation.NavDirections
import com.cs.feature.signup.R
import com.cs.ui.route.NavRequest

public class CompanyCreateFragmentDirections private constructor() {
  public companion object {
    /** The add-location sheet; companyId -1 while the company is not made yet. */
    public fun actionCompanyCreateFragmentToAddCompanyLocationBottomSheet(companyId: Int): NavDirections =
      NavRequest(R.id.action_companyCreateFragment_to_addCompanyLocationBottomSheet, bundleOf("companyId" to companyId))
  }
}
