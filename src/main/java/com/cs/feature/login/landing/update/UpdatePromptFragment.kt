/*
 * Shows the landing page that offers adding a team or going on without one. Both buttons are
 * forwarded to the landing view model shared with the parent fragment.
 */
package com.cs.feature.login.landing.update

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.cs.feature.login.landing.LandingViewModel
import com.cs.feature.login.login.R
import com.cs.feature.login.login.databinding.FragmentLandingUpdateBinding
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding

/** The landing page that asks to add a team, or to go on without. */
class UpdatePromptFragment : Fragment(R.layout.fragment_landing_update) {

    /**
     * Owned by the parent fragment, so this page works on the same LandingViewModel instance and
     * current page as its parent.
     */
    private val viewModel: LandingViewModel by viewModels(ownerProducer = { requireParentFragment() })
    private val binding by viewBinding(FragmentLandingUpdateBinding::bind)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // addTeam only sends the AddTeam event; acting on it is left to whoever collects the view
        // model's events.
        binding.updateAddTeam.setOnClickListener { viewModel.addTeam() }
        binding.updateContinue.setOnClickListener { viewModel.next() }
    }
}
