/*
 * Shows one meeting of the account and lets it join the meeting's video call. MeetingViewModel
 * turns the repository's invitation stream into state; the fragment watches its load state and its
 * invitation separately, and Join asks for camera and microphone before opening the call graph
 * with the meeting code.
 */
package com.cs.feature.meeting.detail

import android.Manifest
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.navigation.fragment.findNavController
import com.cs.db.event.meeting.invitation.MeetingInvitationEntity
import com.cs.feature.meeting.R
import com.cs.feature.meeting.databinding.FragmentMeetingBinding
import com.cs.feature.meeting.meetingTime
import com.cs.repository.meeting.MeetingRepository
import com.cs.ui.CSFragment
import com.cs.ui.CSViewModel
import com.cs.ui.UIState
import com.cs.ui.asUIState
import com.cs.ui.ext.safeNavigate
import com.cs.ui.ext.savedViewModel
import com.cs.ui.ext.setTextOrHide
import com.cs.ui.setUIState
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import reactivecircus.flowbinding.android.view.clicks

/**
 * Both fields stay null until the first repository result.
 */
data class MeetingState(val lazyState: UIState? = null, val meeting: MeetingInvitationEntity? = null)

/** The account's meeting [meetingId] (its entry among the account's meetings, as the requests list has it). */
class MeetingViewModel @AssistedInject constructor(
    @Assisted handle: SavedStateHandle,
    repository: MeetingRepository
) : CSViewModel<MeetingState, Nothing>(MeetingState()) {

    init {
        // A missing meetingId argument throws here. Each result updates both fields; one without
        // data sets meeting to null, which the fragment's filterNotNull skips so the last meeting
        // stays shown.
        repository.invitation(checkNotNull(handle["meetingId"])).get()
            .onEach { res -> updateState { it.copy(lazyState = res.asUIState(), meeting = res.data) } }
            .launchIn(viewModelScope)
    }

    @AssistedFactory
    interface Factory {
        fun create(handle: SavedStateHandle): MeetingViewModel
    }
}

/** A meeting: when and where, what about, the account's answer; one held as a video call can be joined. */
@AndroidEntryPoint(CSFragment::class)
class MeetingFragment : Hilt_MeetingFragment(R.layout.fragment_meeting) {

    @Inject
    lateinit var factory: MeetingViewModel.Factory

    /**
     * Built through the injected factory with the view model's SavedStateHandle.
     */
    private val viewModel by savedViewModel { factory.create(it) }
    private val binding by viewBinding(FragmentMeetingBinding::bind)

    /** The call needs the camera and the microphone; it opens once both are granted. */
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        val code = viewModel.currentState.meeting?.meeting?.meetingCode
        // Refusing either permission, or a meeting without a code, leaves the screen as it is.
        if (granted.values.all { it } && code != null) {
            findNavController().safeNavigate(R.id.meeting_graph, bundleOf("meetingCode" to code), null)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Collected in the view lifecycle scope so the clicks stop with the view.
        binding.meetingHeader.clicks.onEach { findNavController().navigateUp() }.launchIn(viewLifecycleOwner.lifecycleScope)
        binding.meetingJoin.clicks()
            .onEach { permissions.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) }
            .launchIn(viewLifecycleOwner.lifecycleScope)
        viewModel.watchStateValue { it.lazyState }.filterNotNull().asLiveData().observe(viewLifecycleOwner, binding.meetingLazy::setUIState)
        viewModel.watchStateValue { it.meeting }.filterNotNull().asLiveData().observe(viewLifecycleOwner) { invitation ->
            val meeting = invitation.meeting
            binding.meetingName.text = meeting.name
            binding.meetingTime.text = meeting.meetingTime()
            binding.meetingLocation.setTextOrHide(meeting.location)
            binding.meetingDescription.setTextOrHide(meeting.description)
            // Shows the answer's enum name; no answer leaves the text empty.
            binding.meetingStatus.text = invitation.pendingInviteResponse?.name
            // Join appears only for a meeting with a code, the same value the permission callback
            // needs.
            binding.meetingJoin.isVisible = meeting.meetingCode != null
        }
    }
}
