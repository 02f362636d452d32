/*
 * Shows a list of registrations and opens a bottom sheet for the one the user taps. onViewCreated
 * sets up the list first, then wires taps and toolbar clicks, then starts collecting view-model
 * state. Each flow is launched in the view's lifecycle scope, so it stops with the view and starts
 * again on the next onViewCreated. The adapter lasts as long as the fragment, so onDestroyView
 * detaches it from the list.
 */
package com.cs.feature.dashboard.registrations

import android.os.Bundle
import android.view.View
import androidx.hilt.navigation.fragment.hiltNavGraphViewModels
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.cs.data.date.DateFormat
import com.cs.feature.dashboard.R
import com.cs.feature.dashboard.databinding.FragmentRegistrationsBinding
import com.cs.ui.CSFragment
import com.cs.ui.ext.safeNavigate
import com.cs.ui.recyclerview.SpaceItemDecoration
import com.cs.ui.setUIState
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.threeten.bp.format.DateTimeFormatter
import reactivecircus.flowbinding.appcompat.navigationClicks

@AndroidEntryPoint(CSFragment::class)
class RegistrationsFragment : Hilt_RegistrationsFragment(R.layout.fragment_registrations) {

	@Inject @DateFormat lateinit var dateFormat: DateTimeFormatter

	/**
	 * Scoped to dashboard_graph, so destinations in that graph that ask for it this way share one
	 * instance while the graph is on the back stack.
	 */
	private val viewModel: RegistrationsViewModel by hiltNavGraphViewModels(R.id.dashboard_graph)

	private val binding: FragmentRegistrationsBinding by viewBinding(FragmentRegistrationsBinding::bind)

	/**
	 * Lazy so the adapter is built only after Hilt has injected dateFormat; building it at
	 * construction would read the lateinit before injection and throw.
	 */
	private val activeAdapter: RegistrationsAdapter by lazy { RegistrationsAdapter(dateFormat) }

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		setupViews()
		setupListeners()
		setupViewModel()
	}

	private fun setupViews() = with(binding) {
		registrationsActiveList.apply {
			adapter = activeAdapter
			addItemDecoration(SpaceItemDecoration(1, requireContext()))
		}
	}

	private fun setupListeners() = with(binding) {
		// Each selection navigates with only the registration's id.
		activeAdapter.selections.onEach { registration ->
			findNavController().safeNavigate(
				RegistrationsFragmentDirections.actionRegistrationsFragmentToRegistrationBottomSheet(
					registrationId = registration.id
				)
			)
		}.launchIn(viewLifecycleOwner.lifecycleScope)

		registrationsToolbar.navigationClicks()
			.onEach { findNavController().navigateUp() }
			.launchIn(viewLifecycleOwner.lifecycleScope)
	}

	private fun setupViewModel() = with(binding) {
		// Only the non-null state field goes through, and distinctUntilChanged means two equal
		// values in a row cause one setUIState call.
		viewModel.watchStateValue { it.state }
			.filterNotNull()
			.distinctUntilChanged()
			.asLiveData()
			.observe(viewLifecycleOwner) { state ->
				registrationsLazy.setUIState(state)
			}

		// Every emission passes all five lists to the adapter, with no distinctUntilChanged here.
		viewModel.state.onEach { state ->
			activeAdapter.submitList(state.mostRecentRegistration, state.mostRecentArchivedRegistration,
				state.activeRegistrations, state.inactiveRegistrations, state.registrations)
		}.launchIn(viewLifecycleOwner.lifecycleScope)
	}

	override fun onDestroyView() {
		// The adapter outlives the view, so the old list lets go of it; the delegate's binding is
		// already gone here, so the view is bound once more.
		FragmentRegistrationsBinding.bind(requireView()).registrationsActiveList.adapter = null
		// The adapter is cleared before super, while requireView still returns the view.
		super.onDestroyView()
	}
}
