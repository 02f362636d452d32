/*
 * Shows the user's meeting invitations in a list with swipe-to-refresh and buttons to accept or
 * decline each one. Swipe refreshes and the adapter's accept and decline clicks are sent to the
 * view model. The view model's state comes back through two watchers: one fills the list, and the
 * other drives the lazy layout's loading state. The view model's one-off events are split by type
 * into short snackbars. Every subscription is tied to the view lifecycle, so it is set up again
 * each time the view is recreated.
 */
package com.cs.feature.meeting.invitation

import android.os.Bundle
import android.view.View
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import com.cs.feature.meeting.R
import com.cs.feature.meeting.databinding.FragmentMeetingInvitationsBinding
import com.cs.ui.CSFragment
import com.cs.ui.ext.assistedViewModel
import com.cs.ui.setUIState
import com.google.android.material.snackbar.Snackbar
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import reactivecircus.flowbinding.swiperefreshlayout.refreshes

/**
 * Fragment to show a list of all the users meeting invitations
 */
@AndroidEntryPoint(CSFragment::class)
class MeetingInvitationsFragment :
    Hilt_MeetingInvitationsFragment(R.layout.fragment_meeting_invitations) {

    /**
     * Injected view model factory to allow creation of view model with navigation argument
     */
    @Inject
    lateinit var factory: MeetingInvitationsViewModel.Factory

    /**
     * Navigation arguments of this screen
     */
    private val args: MeetingInvitationsFragmentArgs by navArgs()

    /**
     * Created via delegation to point of use once [args] are available
     */
    private val viewModel: MeetingInvitationsViewModel by assistedViewModel {
        // Runs the first time viewModel is read, which is in onViewCreated, so the navigation
        // arguments are in place when the factory receives them.
        factory.create(args)
    }

    /**
     * Binds to the layout that was already inflated from the constructor's layout id, so it can
     * only be read while the fragment's view exists.
     */
    private val binding by viewBinding(FragmentMeetingInvitationsBinding::bind)

    /**
     * Created once for each fragment instance rather than for each view, so it is attached to the
     * new RecyclerView every time onViewCreated runs.
     */
    private val meetingInvitationsAdapter = MeetingInvitationsRecyclerViewAdapter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        with(binding) {
            meetingInvitationsLazy.setupWithSwipeRefreshLayout(meetingInvitations)
            meetingInvitationsList.adapter = meetingInvitationsAdapter

            // handling the refreshes of the swipe refresh layout
            meetingInvitations
                .refreshes()
                .onEach {
                    // Each pull gesture asks the view model for fresh data; the lazy state that
                    // comes back through LazyStateWatcher then updates the layout.
                    viewModel.refresh()
                }
                .launchIn(viewLifecycleOwner.lifecycleScope)

            // Forwarding accept and decline clicks from the recyclerview to the view model
            meetingInvitationsAdapter.events
                .onEach { clickEvent ->
                    when (clickEvent) {
                        is ClickEvent.AcceptInvitation -> {
                            // Only the invitation id is passed; the result comes back later as a
                            // MeetingInvitationsEvent, not from this call.
                            viewModel.acceptInvitation(clickEvent.invitationId)
                        }
                        is ClickEvent.DeclineInvitation -> {
                            viewModel.declineInvitation(clickEvent.invitationId)
                        }

                    }
                }
                .launchIn(viewLifecycleOwner.lifecycleScope)

            // Setting up a StateWatcher with a RecyclerView ListAdapter
            viewModel
                .watchStateValue(
                    MeetingInvitationsStateWatcher()
                )
                .filterNotNull() // not interested in the nulls!
                .distinctUntilChanged()
                .asLiveData()
                .observe(viewLifecycleOwner) { meetingInvitations ->
                    meetingInvitationsAdapter.submitList(
                        meetingInvitations
                    )
                }

            // Handling state change with StateWatcher
            viewModel
                .watchStateValue(
                    LazyStateWatcher()
                )
                .filterNotNull() // not interested in the nulls!
                .debounce(250L)
                .asLiveData()
                .observe(viewLifecycleOwner) { lazyState ->
                    // applying the UI state to the lazy layout
                    meetingInvitationsLazy.setUIState(lazyState)
                }

            // Each event type has its own filtered subscription observed through the view
            // lifecycle, so requireView in the handlers runs only while a view is attached.
            viewModel.events.filterIsInstance<MeetingInvitationsEvent.SuccessfulAccept>().asLiveData().observe(viewLifecycleOwner) {
                onSuccessfulAccept()
            }
            viewModel.events.filterIsInstance<MeetingInvitationsEvent.SuccessfulReject>().asLiveData().observe(viewLifecycleOwner) {
                onSuccessfulReject()
            }
            viewModel.events.filterIsInstance<MeetingInvitationsEvent.FailedAccept>().asLiveData().observe(viewLifecycleOwner) {
                onFailedAccept()
            }
            viewModel.events.filterIsInstance<MeetingInvitationsEvent.FailedReject>().asLiveData().observe(viewLifecycleOwner) {
                onFailedReject()
            }
        }
    }

    private fun onSuccessfulAccept() {
        // LENGTH_SHORT confirmation attached to the fragment's root view, shown when a
        // SuccessfulAccept event arrives.
        Snackbar.make(requireView(), "Meeting accepted!", Snackbar.LENGTH_SHORT).show()
    }

    private fun onSuccessfulReject() {
        // Shown for a SuccessfulReject event, which is raised by the decline action.
        Snackbar.make(requireView(), "Meeting declined!", Snackbar.LENGTH_SHORT).show()
    }

    private fun onFailedAccept() {
        // A failed accept is reported only by this message; the list itself is left to the view
        // model's state.
        Snackbar.make(requireView(), "Failed to accept invitation", Snackbar.LENGTH_SHORT).show()
    }

    private fun onFailedReject() {
        // Shown for a FailedReject event; this fragment does not retry the decline automatically.
        Snackbar.make(requireView(), "Failed to decline invitation", Snackbar.LENGTH_SHORT).show()
    }
}
