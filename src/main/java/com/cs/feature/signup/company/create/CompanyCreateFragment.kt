/*
 * Collects a new company's name, website and description and forwards every text change to a
 * saved-state view model, which drives the next button's state and emits events. Clicking next
 * calls create; an AddLocation event opens a location bottom sheet whose result comes back through
 * onSubmit, and a Next event ends the flow. All collections are tied to the view lifecycle, so
 * they stop when the view is destroyed and start again when it is recreated.
 */
package com.cs.feature.signup.company.create

import android.os.Bundle
import android.view.View
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.cs.feature.signup.R
import com.cs.feature.signup.databinding.FragmentSignupCompanyCreateBinding
import com.cs.ui.AppResults
import com.cs.ui.CSFragment
import com.cs.ui.ext.safeNavigate
import com.cs.ui.lazy.LazyView
import com.cs.ui.route.AppRouter
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import reactivecircus.flowbinding.android.view.clicks
import reactivecircus.flowbinding.android.widget.textChanges

@AndroidEntryPoint(CSFragment::class)
class CompanyCreateFragment :
    Hilt_CompanyCreateFragment(R.layout.fragment_signup_company_create) {

    private val binding by viewBinding(FragmentSignupCompanyCreateBinding::bind)

    @Inject
    lateinit var appRouter: AppRouter

    @Inject
    lateinit var factory: CreateCompanyViewModel.Factory

    private val args: CompanyCreateFragmentArgs by navArgs()

    // The view model is scoped to this fragment and built from its saved state.
    private val viewModel: CreateCompanyViewModel by createViewModelLazy(
        CreateCompanyViewModel::class,
        { viewModelStore }
    ) {
        // Passing the fragment as saved-state owner and its arguments as defaults makes the handle
        // start with the navigation arguments. The cast is unchecked because the factory always
        // returns CreateCompanyViewModel, whatever modelClass is asked for.
        object : AbstractSavedStateViewModelFactory(this@CompanyCreateFragment, arguments) {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(
                key: String,
                modelClass: Class<T>,
                handle: SavedStateHandle
            ): T = factory.create(handle) as T
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Wraps the next button and its progress view; the button states observed below are passed
        // to it.
        val stateButton = LazyView(
            binding.signupButtonsNext,
            binding.signupButtonsProgress
        )

        // The view lifecycle scope, not the fragment's, is used so these collectors are cancelled
        // in onDestroyView and do not pile up when the view is recreated.
        binding.signupButtonsBack.clicks()
            .onEach { findNavController().navigateUp() }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // Each change sends the whole current text, so the model always holds the latest full
        // value.
        binding.signupCompanyNameText.textChanges()
            .onEach { viewModel.setName(it.toString()) }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        binding.signupCompanyWebsiteText.textChanges()
            .onEach { viewModel.setWebsite(it.toString()) }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        binding.signupCompanyDescriptionText.textChanges()
            .onEach { viewModel.setDescription(it.toString()) }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        binding.signupButtonsNext.clicks()
            .onEach { viewModel.create() }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // Nulls are dropped and repeats are skipped, so the button only changes when the state
        // really changes.
        viewModel.watchStateValue { it.buttonState }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) { stateButton.setState(it) }

        viewModel.events
            .filterIsInstance<CreateCompanyEvent.AddLocation>()
            .asLiveData()
            .observe(viewLifecycleOwner) {
                // The listener is registered before navigating, so the sheet's result reaches
                // onSubmit.
                AppResults.AddLocation.listen(this, ::onSubmit)
                findNavController().safeNavigate(
                    CompanyCreateFragmentDirections
                        .actionCompanyCreateFragmentToAddCompanyLocationBottomSheet(-1)
                )
            }

        viewModel.events
            .filterIsInstance<CreateCompanyEvent.Next>()
            .asLiveData()
            .observe(viewLifecycleOwner) {
                // With dismiss set, the pop includes signup_graph itself and leaves the whole
                // signup flow; otherwise the router sends the user home.
                if (args.dismiss) {
                    findNavController().popBackStack(
                        R.id.signup_graph,
                        true
                    )
                } else {
                    appRouter.send { home() }
                }
            }
    }

    /**
     * Receives the location id returned by the bottom sheet.
     */
    private fun onSubmit(locationId: Int) {
        viewModel.setLocation(locationId)
    }
}
