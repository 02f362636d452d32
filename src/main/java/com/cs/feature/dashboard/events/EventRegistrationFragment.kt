/*
 * Shows one event with a Register button, backed by a view model built from the eventId argument.
 * The view model's state drives the load state, the button's enabled flag, and the name and date.
 * Its ToEvent event moves on to the event. All collection happens in the view lifecycle scope, so
 * nothing touches the binding after the view is gone.
 */
package com.cs.feature.dashboard.events

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.navOptions
import com.cs.data.date.DateFormat
import com.cs.feature.dashboard.R
import com.cs.feature.dashboard.databinding.FragmentEventRegistrationBinding
import com.cs.ui.CSFragment
import com.cs.ui.ext.assistedViewModel
import com.cs.ui.ext.safeNavigate
import com.cs.ui.route.AppRouter
import com.cs.ui.setUIState
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.threeten.bp.format.DateTimeFormatter
import reactivecircus.flowbinding.android.view.clicks

/** Registration for an event the account is not registered for: Register, or back to cancel. */
@AndroidEntryPoint(CSFragment::class)
class EventRegistrationFragment : Hilt_EventRegistrationFragment(R.layout.fragment_event_registration) {

    @Inject
    lateinit var factory: EventRegistrationViewModel.Factory

    @Inject
    lateinit var appRouter: AppRouter

    @Inject
    @DateFormat
    lateinit var dateFormat: DateTimeFormatter

    /**
     * getInt gives 0 if eventId is absent. The dashboard's directions always put it.
     */
    private val eventId by lazy { requireArguments().getInt("eventId") }
    private val viewModel: EventRegistrationViewModel by assistedViewModel { factory.create(eventId) }
    private val binding by viewBinding(FragmentEventRegistrationBinding::bind)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.eventRegistrationHeader.clicks
            .onEach { findNavController().navigateUp() }
            .launchIn(viewLifecycleOwner.lifecycleScope)
        binding.eventRegistrationRegister.clicks()
            .onEach { viewModel.register() }
            .launchIn(viewLifecycleOwner.lifecycleScope)
        viewModel.watchStateValue { it.uiState }
            .onEach(binding.eventRegistrationLazy::setUIState)
            .launchIn(viewLifecycleOwner.lifecycleScope)
        // The button is disabled while a registration is running. Together with the view model's
        // own check, this keeps taps from starting a second registration.
        viewModel.watchStateValue { it.isRegistering }
            .onEach { binding.eventRegistrationRegister.isEnabled = !it }
            .launchIn(viewLifecycleOwner.lifecycleScope)
        viewModel.watchStateValue { it.event }
            .filterNotNull()
            .onEach {
                binding.eventRegistrationName.text = it.name
                // The date uses the injected @DateFormat formatter, not a pattern of its own.
                binding.eventRegistrationDate.text = dateFormat.format(it.startDate)
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)
        viewModel.events.filterIsInstance<EventRegistrationViewModel.Event.ToEvent>()
            .onEach {
                // Popping up to and including this screen means going back from the event skips
                // the registration screen.
                findNavController().safeNavigate(
                    appRouter.eventRoute(it.eventId),
                    navOptions { popUpTo(R.id.eventRegistrationFragment) { inclusive = true } }
                )
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }
}
