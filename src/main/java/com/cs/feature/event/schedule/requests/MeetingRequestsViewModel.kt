/*
 * Combines the account's invitations at the event with the event itself, keeps only the pending
 * invitations, and publishes them both grouped by meeting type and as single items. Every emission
 * from either flow rebuilds the whole state. Answering goes through the repository and then
 * reloads the invitations, so an answered request leaves both lists when the reload emits.
 */
package com.cs.feature.event.schedule.requests

import androidx.lifecycle.viewModelScope
import com.cs.db.event.meeting.invitation.MeetingInvitationEntity
import com.cs.db.event.meeting.invitation.RegistrationState
import com.cs.feature.event.R
import com.cs.feature.event.schedule.requests.MeetingRequestsContract.RequestItem
import com.cs.repository.event.EventRepository
import com.cs.repository.meeting.MeetingRepository
import com.cs.ui.CSViewModel
import com.cs.ui.UIState
import com.cs.ui.asUIState
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.launch

/**
 * All three fields stay null until the combine in init first emits.
 */
data class MeetingRequestsState(
    val lazyState: UIState? = null,
    val requestTypes: List<RequestItem.RequestType>? = null,
    val requests: List<RequestItem>? = null
)

/** The account's meeting requests at the event still to answer, by type (from the event's team) and one by one. */
class MeetingRequestsViewModel @AssistedInject constructor(
    @Assisted eventId: Int,
    eventRepository: EventRepository,
    private val repository: MeetingRepository
) : CSViewModel<MeetingRequestsState, Nothing>(MeetingRequestsState()) {

    /**
     * Held as a field so that refresh and answer reload through the same handle whose flow init
     * collects.
     */
    private val invitations = repository.invitations(eventId)

    init {
        // The UI state is built from the pending list rather than from all invitations, so the
        // requests_empty error covers having nothing left to answer.
        combine(invitations.get(), eventRepository.event(eventId).get()) { res, event ->
            val pending = res.data.orEmpty().filter { it.pendingInviteResponse == RegistrationState.Pending }
            updateState {
                // Gives one RequestType per meeting type, holding its count. Invitations whose
                // meeting has a null type form no group but still appear in requests. For example,
                // two pending of type A and one with no type give one RequestType with count 2 and
                // three Requests. The team name is null until the event loads.
                it.copy(
                    lazyState = res.copy(data = pending).asUIState(UIState.Error(R.string.requests_empty)),
                    requestTypes = pending.groupBy { p -> p.meeting.meetingType }.mapNotNull { (type, list) ->
                        type?.let { t -> RequestItem.RequestType(list.size, event.data?.entity?.team, t) }
                    },
                    requests = pending.map(RequestItem::Request)
                )
            }
        }.launchIn(viewModelScope)
    }

    fun refresh() {
        viewModelScope.launch { invitations.refresh() }
    }

    fun requestAccepted(invitation: MeetingInvitationEntity) = answer(invitation, RegistrationState.Accepted)

    fun requestDeclined(invitation: MeetingInvitationEntity) = answer(invitation, RegistrationState.Rejected)

    /**
     * The reload runs after repository.answer returns, whatever its result.
     */
    private fun answer(invitation: MeetingInvitationEntity, answer: RegistrationState) {
        viewModelScope.launch {
            repository.answer(invitation.id, answer)
            invitations.refresh()
        }
    }

    @AssistedFactory
    interface Factory {
        operator fun invoke(eventId: Int): MeetingRequestsViewModel
    }
}
