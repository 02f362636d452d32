/*
 * Builds the navigation from the companies list to one company, putting the event and company ids
 * in the Bundle. The company screen reads companyId from its arguments and from its saved-state
 * handle.
 */
package com.cs.feature.company.list

import android.os.Bundle
import androidx.navigation.NavDirections
import com.cs.feature.company.R

public class CompaniesFragmentDirections private constructor() {
  private data class ActionCompaniesFragmentToCompanyFragment(
    public val eventId: Int,
    public val companyId: Int,
  ) : NavDirections {
    public override val actionId: Int = R.id.action_companiesFragment_to_companyFragment

    /**
     * The keys must stay eventId and companyId to match what the company screen reads.
     */
    public override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putInt("eventId", this.eventId)
        result.putInt("companyId", this.companyId)
        return result
      }
  }

  public companion object {
    public fun actionCompaniesFragmentToCompanyFragment(eventId: Int, companyId: Int): NavDirections =
        ActionCompaniesFragmentToCompanyFragment(eventId, companyId)
  }
}
