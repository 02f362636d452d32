/*
 * Shows one event's meeting requests as a list where each request can be accepted, declined or
 * given a reason, with a bottom sheet that counts progress and holds a submit button. Adapter
 * actions either go straight to the view model (accept) or open the reason dialog or meeting
 * route. Each field of the view model's state is watched separately, turned into LiveData and
 * bound to its own view. The requests field pairs the list with a scroll index, which
 * displayRequests applies after updating the counts. Every collector is tied to the view
 * lifecycle, so all of them are set up again on each onViewCreated.
 */
package com.cs.feature.event.schedule.requests.requestList

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.bumptech.glide.Glide
import com.cs.db.event.meeting.invitation.MeetingInvitationEntity
import com.cs.db.event.meeting.invitation.RegistrationState
import com.cs.feature.event.R
import com.cs.feature.event.databinding.FragmentRequestsBinding
import com.cs.feature.event.databinding.LayoutRequestsRemainingBinding
import com.cs.ui.CSFragment
import com.cs.ui.asLazyState
import com.cs.ui.ext.assistedNavGraphViewModel
import com.cs.ui.ext.safeNavigate
import com.cs.ui.ext.setErrorIcon
import com.cs.ui.ext.setProgressCompat
import com.cs.ui.lazy.LazyView
import com.cs.ui.recyclerview.SpaceItemDecoration
import com.cs.ui.route.AppRouter
import com.cs.ui.setUIState
import com.cs.ui.view.HeaderView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import reactivecircus.flowbinding.android.view.clicks
import javax.inject.Inject

@AndroidEntryPoint(CSFragment::class)
class RequestsListFragment : Hilt_RequestsListFragment(R.layout.fragment_requests) {

    private val binding by viewBinding(FragmentRequestsBinding::bind)
    /**
     * Not stored: a getter, so it always reads from the current binding.
     */
    private val dialogBinding: LayoutRequestsRemainingBinding
        get() = binding.requestsRemainingDialogBinding
    private val args by navArgs<RequestsListFragmentArgs>()
    /**
     * Both lateinit fields are assigned at the start of onViewCreated; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var submitLazyButton: LazyView
    private lateinit var progressBottomSheet: BottomSheetBehavior<View>

    /**
     * Kept by this list's back-stack entry, so each opening of a list has its own view model for
     * args.eventId, and the reason dialog opened from it finds the same one.
     */
    private val viewModel: RequestListViewModel by assistedNavGraphViewModel(R.id.requestListFragment) {
        // Runs on first access of viewModel, after Hilt has injected factory, so factory is
        // available here.
        factory.create(args.eventId)
    }

    @Inject
    lateinit var appRouter: AppRouter

    @Inject
    internal lateinit var factory: RequestListViewModel.Factory

    @Inject
    internal lateinit var adapter: RequestsAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The remaining-requests dialog view must sit in a CoordinatorLayout with a
        // BottomSheetBehavior, or BottomSheetBehavior.from throws IllegalArgumentException.
        progressBottomSheet = BottomSheetBehavior.from(binding.requestsRemainingDialog)
        // Pairs the submit button with its progress indicator; submitState below decides which of
        // the two shows.
        submitLazyButton = LazyView(dialogBinding.requestsSubmit, dialogBinding.requestsSubmitProgress)
        binding.requestsLazy.apply {
            setErrorText("No requests found")
            setErrorIcon(R.drawable.ic_connections)
        }

        // mutate() gives this progress bar its own drawable copy, so the white tint does not
        // spread to other views that share the same drawable.
        dialogBinding.requestProgress.also { progress ->
            progress.indeterminateDrawable = progress.indeterminateDrawable.mutate().also { DrawableCompat.setTint(it, Color.WHITE) }
        }

        binding.requestsHeader.clicks.onEach {
            when (it) {
                HeaderView.ClickDirection.Left -> findNavController().navigateUp()
                // Right opens batch invitation for the same event and meeting type; Left goes
                // back, and any other direction does nothing.
                HeaderView.ClickDirection.Right -> findNavController().safeNavigate(
                    RequestsListFragmentDirections.actionRequestListFragmentToBatchInvitationFragment(
                        args.eventId,
                        args.meetingType
                    )
                )
                else -> Unit
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)


        // Lets the sheet take STATE_HIDDEN when showProgressBottomSheet is false.
        progressBottomSheet.isHideable = true

        binding.meetingRequestsList.apply {
            adapter = this@RequestsListFragment.adapter
            isNestedScrollingEnabled = false
            addItemDecoration(
                SpaceItemDecoration(
                    1,
                    requireContext()
                )
            )
        }
        // Decline and EditReason both open the reason dialog for the meeting; only Accept changes
        // state without leaving this screen.
        adapter.actions.onEach {
            when (it) {
                is RequestsAdapter.Action.Accept -> viewModel.accept(it.meeting)
                is RequestsAdapter.Action.Decline,
                is RequestsAdapter.Action.EditReason -> toReasonDialog(it.meeting.id)
                is RequestsAdapter.Action.ViewMore -> toMeeting(it.meeting.id)
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        // Every click calls submit; whether the button can be clicked comes from submitEnabled
        // below.
        dialogBinding.requestsSubmit.clicks().onEach {
            viewModel.submit()
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        // debounce(250) shows only the last requestsState emitted before a 250 ms quiet gap, so
        // quick successive states do not flicker the lazy view.
        viewModel.watchStateValue { it.requestsState }
            .filterNotNull()
            .debounce(250)
            .asLiveData()
            .observe(viewLifecycleOwner, binding.requestsLazy::setUIState)

        // Null values are dropped, so the button keeps its last enabled state until a non-null
        // value arrives.
        viewModel.watchStateValue { it.submitEnabled }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner, dialogBinding.requestsSubmit::setEnabled)

        viewModel.watchStateValue { it.submitState }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) { submitLazyButton.setState(it.asLazyState()) }

        // The value is a pair of the request list and an index to scroll to; distinctUntilChanged
        // compares the pair by equality, so an unchanged list and index is not redrawn.
        viewModel.watchStateValue { it.requests }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) {
                displayRequests(it.first, it.second)
            }

        viewModel.watchStateValue { it.showProgressBottomSheet }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) {
                // true collapses the sheet so it shows; false hides it, which relies on isHideable
                // set above.
                progressBottomSheet.state = if (it)
                    BottomSheetBehavior.STATE_COLLAPSED else
                    BottomSheetBehavior.STATE_HIDDEN

            }

        viewModel.watchStateValue { it.event }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) {
                // Loads the event's featured image and falls back to the default background
                // drawable if that load fails.
                Glide.with(requireView())
                    .load(it.featuredImage)
                    .error(
                        Glide.with(requireView())
                            .load(R.drawable.companybackgrounddefault)
                    )
                    .into(binding.requestsEventIcon)
                binding.requestsEventTitle.text = it.name
                binding.requestsEventSubtitle.text = it.team
                // The body string is formatted with the team first, then the event name.
                binding.requestsDetailsBody.text = getString(
                    R.string.requests_body,
                    it.team,
                    it.name
                )
            }

        // Only Dismiss events are handled here; each one closes this screen.
        viewModel.events.filterIsInstance<RequestsContract.Event.Dismiss>().asLiveData()
            .observe(viewLifecycleOwner) {
                findNavController().navigateUp()
            }
    }

    /**
     * Hands the list to the adapter, fills the progress counts, then scrolls when scrollTo is
     * positive. Counts go by pendingInviteResponse, and any state other than Accepted or Rejected
     * counts as remaining. Example: 10 requests with 3 accepted and 2 rejected give max 10,
     * progress 5, and "5 Remaining".
     */
    private fun displayRequests(
        requests: List<MeetingInvitationEntity>,
        scrollTo: Int
    ) {
        adapter.submitList(requests)
        val accepted =
            requests.filter { it.pendingInviteResponse == RegistrationState.Accepted }.size
        val declined =
            requests.filter { it.pendingInviteResponse == RegistrationState.Rejected }.size
        dialogBinding.requestProgress.also {
            it.max = requests.size
            it.setProgressCompat(accepted + declined)
        }
        dialogBinding.requestAcceptedText.text = accepted.toString()
        dialogBinding.requestDeclinedText.text = declined.toString()
        dialogBinding.requestRemaining.text = "${requests.size - accepted - declined} Remaining"
        // Zero or a negative index means no scroll, so index 0 never triggers one.
        if (scrollTo <= 0)
            return

        // Scroll to the middle of the requested item, or all the way down for the last one.
        binding.meetingRequestsList.run {
            // Child positions can be read only when a layout has finished and no new one is
            // pending; otherwise the same work waits for the next layout.
            if (ViewCompat.isLaidOut(this) &&
                !isLayoutRequested
            ) {
                // The list is not scrolled itself (nested scrolling is off), so the parent is
                // scrolled instead. The last child, or an index past the children laid out so far,
                // maps to Int.MAX_VALUE, which sends the parent to its end. Any other child maps to
                // its centre: a child at y=400 with height 100 gives 450. The index is read against
                // the children already laid out.
                val scrollTarget = if (scrollTo >= binding.meetingRequestsList.childCount - 1)
                    Int.MAX_VALUE
                else
                    binding.meetingRequestsList.getChildAt(scrollTo)
                        .let { view -> view.y + view.height / 2 }.toInt()

                // Posted so the parent scroll runs after the current layout pass has finished.
                binding.meetingRequestsList.post {
                    (binding.meetingRequestsList.parent as? View)?.scrollTo(0, scrollTarget)
                }
            } else {
                // Waits for the next layout, when the children are in place, to run the same
                // target calculation as the branch above.
                addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        // Removed first so it runs once; each call made while a layout is pending
                        // adds its own listener.
                        removeOnLayoutChangeListener(this)
                        val scrollTarget = if (scrollTo >= binding.meetingRequestsList.childCount - 1)
                            Int.MAX_VALUE
                        else
                            binding.meetingRequestsList.getChildAt(scrollTo)
                                .let { view -> view.y + view.height / 2 }.toInt()
                        binding.meetingRequestsList.post {
                            (binding.meetingRequestsList.parent as? View)?.scrollTo(0, scrollTarget)
                        }
                    }
                })
            }
        }
    }

    /**
     * Opens the meeting through the app router, using this screen's event id and the chosen
     * meeting id.
     */
    private fun toMeeting(meetingId: Int) {
        appRouter.send {
            meetingRoute(args.eventId, meetingId)
        }
    }

    /**
     * Passes event id, meeting type and meeting id to the reason dialog, which covers both
     * declining and editing a reason.
     */
    private fun toReasonDialog(meetingId: Int) {
        findNavController().safeNavigate(
            RequestsListFragmentDirections
                .actionRequestListFragmentToReasonDialogFragment(args.eventId, args.meetingType, meetingId)
        )
    }
}
