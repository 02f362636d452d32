package com.cs.feature.match.connect

import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import androidx.lifecycle.asLiveData
import androidx.navigation.fragment.NavHostFragment
import com.cs.feature.match.MatchProfileContract.Event
import com.cs.feature.match.MatchProfileViewModel
import com.cs.feature.match.R
import com.cs.feature.match.databinding.SheetMatchProfileConnectionBinding
import com.cs.ui.CSBottomSheetDialogFragment
import com.cs.ui.ext.nestedNavGraphViewModel
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding

/**
 * The connection request to a profile (arguments eventId, accountId): its message and tags on the
 * pages of its own nav host. On a tags page Done hands the picks over and Clear drops them; on the
 * first page Send sends the request (or accepts the profile's), and the sheet closes once it went.
 */
class MatchProfileConnectionHostBottomSheet : CSBottomSheetDialogFragment(R.layout.sheet_match_profile_connection) {

    private val viewModel by nestedNavGraphViewModel<MatchProfileViewModel>(R.id.match_profile_graph)
    private val binding by viewBinding(SheetMatchProfileConnectionBinding::bind)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pages = binding.matchConnectionHost.getFragment<NavHostFragment>().navController
        val onTags = { pages.currentDestination?.id == R.id.matchProfileConnectionTagsFragment }
        pages.addOnDestinationChangedListener { _, _, _ ->
            binding.matchConnectionClear.isVisible = onTags()
            binding.matchConnectionDone.setText(if (onTags()) R.string.match_connection_done else R.string.match_connection_send)
        }
        binding.matchConnectionClear.setOnClickListener { viewModel.clearForm() }
        binding.matchConnectionDone.setOnClickListener { if (onTags()) viewModel.submitForm() else viewModel.sendRequest() }
        viewModel.events.asLiveData().observe(viewLifecycleOwner) {
            when (it) {
                Event.SubmitForm -> pages.navigateUp()
                Event.DisplaySuccessDialog -> dismiss()
                else -> Unit
            }
        }
    }
}
