/*
 * Keeps a local copy of the pending invitations and lets the user answer each one without sending
 * anything. submit then sends all the answers together. accept and decline only edit the state.
 * submit reads the state, sends each answered item in turn, and emits Dismiss only if none failed.
 * Each emission of the invitations flow replaces the list, answers included, and resets the
 * position to 0. The event entity is held alongside for the screen.
 */
package com.cs.feature.event.schedule.requests.requestList

import androidx.lifecycle.viewModelScope
import com.cs.db.event.EventEntity
import com.cs.db.event.meeting.invitation.MeetingInvitationEntity
import com.cs.db.event.meeting.invitation.RegistrationState
import com.cs.feature.event.R
import com.cs.repository.event.EventRepository
import com.cs.repository.meeting.MeetingRepository
import com.cs.ui.CSViewModel
import com.cs.ui.UIState
import com.cs.ui.asUIState
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Dismiss is sent once every answer in a submit has gone through.
 */
object RequestsContract {
    sealed class Event {
        object Dismiss : Event()
    }
}

/**
 * requests pairs the list with the index of the next unanswered request; the index is -1 once all
 * are answered. submitEnabled stays null until the first answer.
 */
data class RequestListState(
    val requestsState: UIState? = null,
    val submitEnabled: Boolean? = null,
    val submitState: UIState? = null,
    val requests: Pair<List<MeetingInvitationEntity>, Int>? = null,
    val showProgressBottomSheet: Boolean? = false,
    val event: EventEntity? = null
)

/**
 * The account's pending meeting requests at the event, answered here one by one (a decline with
 * its reason) and sent together with [submit].
 */
class RequestListViewModel @AssistedInject constructor(
    @Assisted eventId: Int,
    eventRepository: EventRepository,
    private val repository: MeetingRepository
) : CSViewModel<RequestListState, RequestsContract.Event>(RequestListState()) {

    init {
        eventRepository.event(eventId).get().mapNotNull { it.data?.entity }
            .onEach { event -> updateState { it.copy(event = event) } }
            .launchIn(viewModelScope)
        // When res.data is null, pending is null, so requests becomes null rather than an empty
        // list.
        repository.invitations(eventId).get().onEach { res ->
            val pending = res.data?.filter { it.pendingInviteResponse == RegistrationState.Pending }
            updateState { it.copy(requestsState = res.copy(data = pending).asUIState(UIState.Error(R.string.requests_empty)), requests = pending?.let { p -> p to 0 }) }
        }.launchIn(viewModelScope)
    }

    fun accept(meeting: MeetingInvitationEntity) = answer(meeting.id, RegistrationState.Accepted, null)

    fun decline(meetingId: Int, reason: String) = answer(meetingId, RegistrationState.Rejected, reason)

    /** Sends every answer given, then leaves. */
    fun submit() {
        // The answered items are taken from the state when submit is called, before the coroutine
        // starts.
        val answered = currentState.requests?.first.orEmpty().filter { it.pendingInviteResponse != RegistrationState.Pending }
        viewModelScope.launch {
            updateState { it.copy(submitState = UIState.Loading) }
            // Answers are sent one after another, and map sends every one even after a failure.
            // failed is true if any of the results failed.
            val failed = answered.map { repository.answer(it.id, it.pendingInviteResponse!!, it.reason) }.any { it.isFailure }
            updateState { it.copy(submitState = if (failed) UIState.Error(com.cs.ui.R.string.ui_error_default) else UIState.Success) }
            // On failure the state and answers stay as they are, so calling submit again resends
            // every answered item.
            if (!failed) sendEvent(RequestsContract.Event.Dismiss)
        }
    }

    /** Gives the answer and moves on to the next request not yet answered. */
    private fun answer(id: Int, answer: RegistrationState, reason: String?) = updateState { state ->
        val list = state.requests?.first.orEmpty().map { if (it.id == id) it.copy(pendingInviteResponse = answer, reason = reason) else it }
        // Finds the first request still pending, anywhere in the list. For example, if the first
        // of three pending requests is answered, next is 1; once all three are answered, next is
        // -1.
        val next = list.indexOfFirst { it.pendingInviteResponse == RegistrationState.Pending }
        // Any answer enables submit and shows the progress sheet. Nothing here sets them back.
        state.copy(requests = list to next, submitEnabled = true, showProgressBottomSheet = true)
    }

    @AssistedFactory
    internal interface Factory {
        fun create(eventId: Int): RequestListViewModel
    }
}
