/*
 * Shows a searchable list of events and routes the user's choices. Search text typed in the
 * toolbar is sent to the view model's query, and the view model's stored query is written back
 * into the search view. A Compose screen renders the view model's state. One-off events from the
 * view model are split by type into opening a website, navigating to registration or navigating to
 * an event route.
 */
package com.cs.feature.dashboard.events

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.compose.runtime.collectAsState
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.cs.feature.dashboard.R
import com.cs.feature.dashboard.databinding.FragmentEventsBinding
import com.cs.ui.CSFragment
import com.cs.ui.compose.compose
import com.cs.ui.ext.searchView
import com.cs.ui.ext.toWebsite
import com.cs.ui.ext.safeNavigate
import com.cs.ui.route.AppRouter
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import reactivecircus.flowbinding.appcompat.queryTextChanges
import reactivecircus.flowbinding.appcompat.navigationClicks

@AndroidEntryPoint(CSFragment::class)
class EventsFragment :
  Hilt_EventsFragment(R.layout.fragment_events) {

  @Inject
  lateinit var factory: EventsViewModel.Factory

  @Inject
  lateinit var router: AppRouter

  internal val args: EventsFragmentArgs by navArgs()

  // The view model is built through the injected assisted factory, scoped to this fragment.
  private val viewModel: EventsViewModel by run {
    val ownerProducer: () -> ViewModelStoreOwner = { this }
    val factoryProducer: () -> ViewModelProvider.Factory = {
      object : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because this factory returns an EventsViewModel built from the
         * navigation args whatever class is asked for, so it only suits requests for that class.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
          factory.create(args) as T
      }
    }
    // Creation is deferred until viewModel is first read, which happens in onViewCreated, so
    // factory and args are not touched before then.
    createViewModelLazy(
      EventsViewModel::class,
      { ownerProducer().viewModelStore },
      factoryProducer = factoryProducer
    )
  }

  private val binding by viewBinding(FragmentEventsBinding::bind)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    binding.eventsToolbar
      .navigationClicks()
      .onEach {
        findNavController().navigateUp()
      }
      .launchIn(viewLifecycleOwner.lifecycleScope)

    // skipInitialValue drops the text emitted on subscription, so only later edits reach query.
    binding.eventsToolbar.searchView
      .queryTextChanges()
      .skipInitialValue()
      .map(CharSequence::toString)
      .onEach(viewModel::query)
      .launchIn(viewLifecycleOwner.lifecycleScope)

    // filterNotNull skips states with no query, and distinctUntilChanged stops the same text being
    // set again. Passing false to setQuery fills the field without submitting it.
    viewModel.watchStateValue(EventsContract.State::query)
      .filterNotNull()
      .distinctUntilChanged()
      .asLiveData()
      .observe(viewLifecycleOwner) {
        binding.eventsToolbar.searchView.setQuery(it, false)
      }

    binding.eventsList.addView(
      compose {
        // collectAsState recomposes EventScreen with each new state, and the list content lives
        // inside the eventsList container.
        with(viewModel.state.collectAsState()) {
          EventScreen(
            state = value.state,
            events = value.events,
            onAction = viewModel::onAction,
            onEventPressed = this@EventsFragment::onEventClicked
          )
        }
      }
    )

    // Each event type gets its own filtered observer on the shared events flow. Through
    // asLiveData, it is handled only while the view lifecycle is at least started.
    viewModel.events.filterIsInstance<EventsContract.Event.ToWebsite>().asLiveData().observe(viewLifecycleOwner) {
      toWebsite(it.website)
    }

    viewModel.events.filterIsInstance<EventsContract.Event.PromptForRegistration>().asLiveData().observe(viewLifecycleOwner) {
      findNavController().safeNavigate(
        EventsFragmentDirections.actionEventsFragmentToEventRegistrationFragment(
          eventId = it.eventId
        )
      )
    }

    viewModel.events.filterIsInstance<EventsContract.Event.ToEvent>().asLiveData().observe(viewLifecycleOwner) {
      findNavController().safeNavigate(router.eventRoute(it.eventId))
    }
  }

  /**
   * Events that are not mobile-enabled are selected only after the user confirms in a dialog.
   */
  internal fun onEventClicked(event: EventListItem) {
    if (event.isMobileEnabled) {
      viewModel.selectEvent(event)
    } else {
      displayPrompt(event)
    }
  }

  /**
   * The dialog can be cancelled, and the negative button has no listener, so both paths just
   * dismiss it without selecting the event.
   */
  private fun displayPrompt(event: EventListItem) {
    AlertDialog.Builder(requireContext(), R.style.Dialog)
      .setCancelable(true)
      .setTitle(R.string.events_crowdlink_prompt_title)
      .setMessage(getString(R.string.events_crowdlink_prompt_message, event.name))
      .setPositiveButton(R.string.events_crowdlink_prompt_positive) { _, _ ->
        viewModel.selectEvent(event)
      }
      .setNegativeButton(R.string.events_crowdlink_prompt_negative, null)
      .show()
  }
}
