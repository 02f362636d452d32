/*
 * Builds the NavRequest from the confirmation screen to the add-location sheet, putting the id
 * under "companyId", the key AddCompanyLocationBottomSheetArgs reads.
 */
package com.cs.feature.signup.company.confirmation

import androidx.core.os.bundleOf
import androidx.navigation.NavDirections
import com.cs.feature.signup.R
import com.cs.ui.route.NavRequest

public class CompanySearchConfirmationFragmentDirections private constructor() {
  public companion object {
    public fun actionCompanySearchConfirmationFragmentToAddCompanyLocationBottomSheet(companyId: Int): NavDirections =
      NavRequest(
        R.id.action_companySearchConfirmationFragment_to_addCompanyLocationBottomSheet,
        bundleOf("companyId" to companyId)
      )
  }
}
