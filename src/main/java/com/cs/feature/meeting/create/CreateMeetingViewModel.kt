/*
 * Holds the create-meeting form: the accounts to choose from, those invited, the tags by id, and
 * the submit button's state. Accounts stream in from the repository; the form and tag lists are
 * set by the screen, and submitMeeting sends a snapshot of the state to the repository and
 * dismisses on success.
 */
package com.cs.feature.meeting.create

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.cs.api.tag.TagContext
import com.cs.db.account.AccountEntity
import com.cs.feature.meeting.R
import com.cs.feature.meeting.create.CreateMeetingContract.Event
import com.cs.feature.meeting.create.CreateMeetingContract.Form
import com.cs.feature.meeting.create.CreateMeetingContract.SubmitError
import com.cs.repository.meeting.MeetingRepository
import com.cs.ui.CSViewModel
import com.cs.ui.route.AppRouter
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import me.mauricee.lazyLayout.LazyLayout

/**
 * The new meeting: [participants] are the accounts that can be invited, [invitations] those
 * invited; the tag lists by id, shown by their counts.
 */
data class CreateMeetingState(
    val participants: List<AccountEntity>? = null,
    val invitations: Set<AccountEntity>? = null,
    val form: Form? = null,
    val lazyButtonState: Int? = null,
    val submitError: SubmitError? = null,
    val providingTagIds: List<Int> = emptyList(),
    val seekingTagIds: List<Int> = emptyList()
) {
    /**
     * False until every rule holds, e.g. 14:00 to 14:00 fails because the start must be strictly
     * before the end; at least one account must be invited.
     */
    val submit get() = form != null && form.name.isNotBlank() && form.startTime < form.endTime && !invitations.isNullOrEmpty()
    /**
     * providingTags and seekingTags are the counts shown, not the tags.
     */
    val providingTags get() = providingTagIds.size
    val seekingTags get() = seekingTagIds.size
}

class CreateMeetingViewModel @AssistedInject constructor(
    @Suppress("UNUSED_PARAMETER") @Assisted handle: SavedStateHandle,
    @Assisted private val args: CreateMeetingFragmentArgs,
    private val repository: MeetingRepository,
    private val appRouter: AppRouter
) : CSViewModel<CreateMeetingState, Event>(
    CreateMeetingState(providingTagIds = args.providingTags.toList(), seekingTagIds = args.seekingTags.toList())
) {

    init {
        // The preselection from args.participants applies only while invitations is null; once
        // set, later account lists leave it as chosen.
        repository.accounts().get().mapNotNull { it.data }.onEach { accounts ->
            updateState { it.copy(participants = accounts, invitations = it.invitations ?: accounts.filter { a -> a.id in args.participants }.toSet()) }
        }.launchIn(viewModelScope)
    }

    fun updateForm(form: Form) = updateState { it.copy(form = form) }

    fun setParticipants(accounts: List<AccountEntity>) = updateState { it.copy(invitations = accounts.toSet()) }

    /**
     * Removes by equality; a null set counts as empty.
     */
    fun removeParticipant(account: AccountEntity) = updateState { it.copy(invitations = it.invitations.orEmpty() - account) }

    fun toAddTags(context: TagContext) = appRouter.send {
        // The add-tags screen gets the ids already picked for that context.
        addTagsRoute(context, if (context == TagContext.ProvidingTags) currentState.providingTagIds else currentState.seekingTagIds)
    }

    /** The tags picked on the add-tags screen. */
    fun setTags(context: TagContext, tags: List<Int>) = updateState {
        if (context == TagContext.ProvidingTags) it.copy(providingTagIds = tags) else it.copy(seekingTagIds = tags)
    }

    fun submitMeeting() {
        val state = currentState
        // The state is read once here, so the request uses it even if the form changes while the
        // call runs; an unsubmittable state does nothing.
        val form = state.form?.takeIf { state.submit } ?: return
        viewModelScope.launch {
            updateState { it.copy(lazyButtonState = LazyLayout.LOADING, submitError = null) }
            val result = repository.create(
                args.eventId, form.name, form.description, form.location, form.day, form.startTime, form.endTime,
                state.invitations.orEmpty().map { it.id }, state.providingTagIds, state.seekingTagIds
            )
            // The button leaves LOADING whether or not the call worked; a failure shows
            // meeting_create_error.
            updateState {
                it.copy(lazyButtonState = LazyLayout.SUCCESS, submitError = if (result.isFailure) SubmitError(R.string.meeting_create_error) else null)
            }
            if (result.isSuccess) sendEvent(Event.Dismiss)
        }
    }

    @AssistedFactory
    interface Factory {
        fun create(handle: SavedStateHandle, args: CreateMeetingFragmentArgs): CreateMeetingViewModel
    }
}
