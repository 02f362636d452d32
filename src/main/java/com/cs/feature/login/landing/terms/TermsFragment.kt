/*
 * Shows the terms step of the landing flow: the continue button is enabled only while the terms
 * checkbox is checked, and a click asks the shared LandingViewModel to accept the terms. The
 * fragment then renders two slices of that view model's state: the terms text and the terms
 * request state. The request state drives a LazyView that pairs the continue button with its
 * progress indicator. An error state also raises a snackbar.
 */
package com.cs.feature.login.landing.terms

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import com.cs.feature.login.landing.LandingViewModel
import com.cs.feature.login.login.R
import com.cs.feature.login.login.databinding.FragmentLandingTermsBinding
import com.cs.ui.CSFragment
import com.cs.ui.UIState
import com.cs.ui.asLazyState
import com.cs.ui.lazy.LazyView
import com.google.android.material.snackbar.Snackbar
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import reactivecircus.flowbinding.android.view.clicks
import reactivecircus.flowbinding.android.widget.checkedChanges

@AndroidEntryPoint(CSFragment::class)
class TermsFragment : Hilt_TermsFragment(R.layout.fragment_landing_terms) {

    private val binding by viewBinding(FragmentLandingTermsBinding::bind)

    // Shares the parent fragment's view model
    private val viewModel: LandingViewModel by viewModels(
            ownerProducer = { requireParentFragment() })

    /**
     * Assigned at the start of onViewCreated, before the state observer that calls updateState is
     * registered, so updateState never sees it uninitialized.
     */
    private lateinit var lazyButton: LazyView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        lazyButton = LazyView(binding.termsContinueButton, binding.termsContinueProgress)
        // The button's enabled flag mirrors every checkbox change. The collection runs in the view
        // lifecycle scope, so it stops when the view is destroyed.
        binding
                .termsCheck
                .checkedChanges()
                .onEach(binding.termsContinueButton::setEnabled)
                .launchIn(viewLifecycleOwner.lifecycleScope)

        // Each click calls acceptTerms on the shared view model. The result comes back through
        // termsState rather than from this call.
        binding.termsContinueButton
                .clicks()
                .onEach { viewModel.acceptTerms() }
                .launchIn(viewLifecycleOwner.lifecycleScope)

        // Null text is skipped until the view model has it. distinctUntilChanged stops the
        // TextView from being reset when unrelated state fields change.
        viewModel.watchStateValue { it.termsText }
                .filterNotNull()
                .distinctUntilChanged()
                .asLiveData()
                .observe(viewLifecycleOwner, binding.termsText::setText)

        viewModel.watchStateValue { it.termsState }
                .filterNotNull()
                .distinctUntilChanged()
                .asLiveData()
                .observe(viewLifecycleOwner, ::updateState)
    }

    /**
     * Runs for each distinct non-null termsState.
     */
    private fun updateState(state: UIState) {
        lazyButton.setState(state.asLazyState())

        // An identical error state emitted twice in a row is dropped by distinctUntilChanged, so
        // it shows only one snackbar.
        if (state.asError() != null) {
            Snackbar
                    .make(
                            requireView(),
                            getString(R.string.landing_terms_error),
                            Snackbar.LENGTH_LONG,
                    )
                    .show()
        }
    }
}
