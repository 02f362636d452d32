/*
 * Lists the account's meetings at one event and answers invitations. One invitations resource
 * feeds the state and is refreshed after each answer; rejected entries are filtered out before
 * they reach the list or its load state, and each answer reports success or failure as a one-off
 * event.
 */
package com.cs.feature.meeting.invitation

import androidx.lifecycle.viewModelScope
import com.cs.db.event.meeting.invitation.MeetingInvitationEntity
import com.cs.db.event.meeting.invitation.RegistrationState
import com.cs.feature.meeting.R
import com.cs.repository.meeting.MeetingRepository
import com.cs.ui.CSViewModel
import com.cs.ui.UIState
import com.cs.ui.asUIState
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

data class MeetingInvitationsState(val invitations: List<MeetingInvitationEntity>? = null, val lazyState: UIState? = null)

/**
 * Each watcher returns one field of the state, as a function object.
 */
class MeetingInvitationsStateWatcher : (MeetingInvitationsState) -> List<MeetingInvitationEntity>? {
    override fun invoke(state: MeetingInvitationsState) = state.invitations
}

class LazyStateWatcher : (MeetingInvitationsState) -> UIState? {
    override fun invoke(state: MeetingInvitationsState) = state.lazyState
}

sealed class ClickEvent {
    data class AcceptInvitation(val invitationId: Int) : ClickEvent()
    data class DeclineInvitation(val invitationId: Int) : ClickEvent()
}

/**
 * One-off results of an answer, one per outcome and direction.
 */
sealed class MeetingInvitationsEvent {
    object SuccessfulAccept : MeetingInvitationsEvent()
    object SuccessfulReject : MeetingInvitationsEvent()
    object FailedAccept : MeetingInvitationsEvent()
    object FailedReject : MeetingInvitationsEvent()
}

/** The account's meetings at the event: those it has accepted and the invitations still open. */
class MeetingInvitationsViewModel @AssistedInject constructor(
    @Assisted args: MeetingInvitationsFragmentArgs,
    private val repository: MeetingRepository
) : CSViewModel<MeetingInvitationsState, MeetingInvitationsEvent>(MeetingInvitationsState()) {

    /**
     * Kept as one object so get and refresh work on the same source.
     */
    private val invitations = repository.invitations(args.eventId)

    init {
        invitations.get().onEach { res ->
            val shown = res.data?.filter { it.pendingInviteResponse != RegistrationState.Rejected }
            // The load state is built from a copy holding the filtered list, so it reflects what
            // is shown; e.g. a list of only rejected invitations reaches asUIState empty.
            updateState { it.copy(invitations = shown, lazyState = res.copy(data = shown).asUIState(UIState.Error(R.string.meetings_empty))) }
        }.launchIn(viewModelScope)
    }

    fun refresh() {
        viewModelScope.launch { invitations.refresh() }
    }

    fun acceptInvitation(invitationId: Int) =
        answer(invitationId, RegistrationState.Accepted, MeetingInvitationsEvent.SuccessfulAccept, MeetingInvitationsEvent.FailedAccept)

    fun declineInvitation(invitationId: Int) =
        answer(invitationId, RegistrationState.Rejected, MeetingInvitationsEvent.SuccessfulReject, MeetingInvitationsEvent.FailedReject)

    /**
     * The event is sent before the refresh, and the refresh runs whatever the result; after a
     * decline the entry drops out through the filter in init.
     */
    private fun answer(id: Int, answer: RegistrationState, success: MeetingInvitationsEvent, failure: MeetingInvitationsEvent) {
        viewModelScope.launch {
            val result = repository.answer(id, answer)
            sendEvent(if (result.isSuccess) success else failure)
            invitations.refresh()
        }
    }

    @AssistedFactory
    interface Factory {
        fun create(args: MeetingInvitationsFragmentArgs): MeetingInvitationsViewModel
    }
}
