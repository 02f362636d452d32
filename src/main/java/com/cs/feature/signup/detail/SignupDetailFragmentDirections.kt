package com.cs.feature.signup.detail

import androidx.navigation.NavDirections
import com.cs.feature.signup.R
import com.cs.ui.route.NavRequest

public class SignupDetailFragmentDirections private constructor() {
  public companion object {
    /** To the company sign-up (signup_graph); the action gives it dismiss = false. */
    public fun actionDetailsSignupFragmentToCompanySignUpFork(): NavDirections =
      NavRequest(R.id.action_detailsSignupFragment_to_companySignUpFork)
  }
}
