/*
 * Shows one sponsor's profile screen for an event and lets the user refresh it. The view model is
 * built from the event and sponsor ids in the navigation arguments, using the injected assisted
 * factory. onViewCreated connects the toolbar's back click, pull-to-refresh and the loading
 * spinner to the view model. It then renders each new sponsor value as a name, a description, an
 * icon and a header background.
 */
package com.cs.feature.sponsor

import android.os.Bundle
import android.view.View

import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs

import com.bumptech.glide.Glide
import com.cs.feature.sponsor.databinding.FragmentSponsorBinding
import com.cs.ui.CSFragment
import com.cs.ui.ext.setTextOrHide
import com.cs.ui.ext.glide.loadCompanyBackground
import com.cs.ui.ext.glide.loadCompanyIcon
import com.cs.ui.route.AppRouter
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import reactivecircus.flowbinding.appcompat.navigationClicks
import reactivecircus.flowbinding.swiperefreshlayout.refreshes

@AndroidEntryPoint(CSFragment::class)
class SponsorProfileFragment : Hilt_SponsorProfileFragment(
    R.layout.fragment_sponsor
) {

    // The view model takes assisted arguments, so it is built through the injected factory.
    private val viewModel by viewModels<SponsorProfileViewModel> {
        // The factory is only called on first access to viewModel in onViewCreated, after
        // injection, so factory and args are ready by then.
        object : ViewModelProvider.Factory {
            /**
             * The cast is unchecked because modelClass is ignored and a SponsorProfileViewModel is
             * always returned.
             */
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                factory.create(args.eventId, args.sponsorId) as T
        }
    }

    @Inject
    lateinit var appRouter: AppRouter

    @Inject
    lateinit var factory: SponsorProfileViewModel.Factory

    /**
     * Supplies the eventId and sponsorId passed to the view model factory.
     */
    private val args by navArgs<SponsorProfileFragmentArgs>()

    private val binding by viewBinding(FragmentSponsorBinding::bind)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Collected in the view lifecycle scope, so the collection stops when the view is
        // destroyed.
        binding.companyToolbar.navigationClicks()
            .onEach { findNavController().navigateUp() }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        binding.sponsorRefresh.refreshes().onEach { viewModel.refresh() }.launchIn(viewLifecycleOwner.lifecycleScope)
        // The spinner follows the loading state, so it stops when any load ends, whether a swipe
        // or the initial request started it.
        viewModel.watchStateValue { it.uiState.isLoading() }.asLiveData()
            .observe(viewLifecycleOwner) { binding.sponsorRefresh.isRefreshing = it }

        // filterNotNull skips states before data arrives, and distinctUntilChanged skips rebinding
        // and image reloads when only uiState changes but data stays equal.
        viewModel.watchStateValue { it.data }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) { sponsorEntity ->
                binding.sponsorName setTextOrHide sponsorEntity.name
                binding.sponsorDescriptionText setTextOrHide sponsorEntity.description

                // Glide.with(this) ties the image requests to the fragment's lifecycle.
                Glide.with(this).loadCompanyIcon(sponsorEntity.icon)
                    .centerInside()
                    .into(binding.sponsorLogo)

                Glide.with(this).loadCompanyBackground(sponsorEntity.background)
                    .into(binding.sponsorHeaderBackground)
            }
    }
}
