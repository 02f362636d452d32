/*
 * Loads a profile with its tags and company, works out how it is connected to the signed-in
 * account, and holds the draft of a connection request. Init fills the state in order: profile and
 * tags, then status, then company. loadStatus also keeps any pending request from the profile,
 * which sendRequest then accepts instead of sending a new one.
 */
package com.cs.feature.match

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.cs.api.matches.MatchStatus
import com.cs.api.tag.TagContext
import com.cs.data.SessionStore
import com.cs.db.event.matches.MatchEntity
import com.cs.db.event.matches.RequestStatus
import com.cs.db.tag.TagEntity
import com.cs.feature.match.MatchProfileContract.Event
import com.cs.feature.match.MatchProfileContract.State
import com.cs.repository.company.CompanyRepository
import com.cs.repository.event.EventRepository
import com.cs.ui.CSViewModel
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.launch
import me.mauricee.lazyLayout.LazyLayout

/**
 * The profile of account `accountId` at event `eventId` (the graph's arguments in [handle]; -1 is
 * the signed-in account), and the connection request to it, sent or accepted.
 */
class MatchProfileViewModel @AssistedInject constructor(
    @Assisted handle: SavedStateHandle,
    private val eventRepository: EventRepository,
    private val companyRepository: CompanyRepository,
    private val session: SessionStore
) : CSViewModel<State, Event>(State(accountState = LazyLayout.LOADING)) {

    private val eventId = handle.get<Int>("eventId") ?: -1

    /** The request the profile sent the signed-in account, pending. */
    private var received: MatchEntity? = null

    init {
        viewModelScope.launch {
            try {
                val profile = eventRepository.profile(handle.get<Int>("accountId") ?: -1)
                // seeking holds the tags the profile provides, and providing the tags it seeks.
                val seeking = eventRepository.tags(profile.providingTags)
                val providing = eventRepository.tags(profile.seekingTags)
                updateState {
                    it.copy(
                        profile = profile, accountState = LazyLayout.SUCCESS, editForm = MatchProfileContract.EditForm(profile),
                        seeking = seeking, providing = providing
                    )
                }
                // Runs after the profile is in the state, because loadStatus reads the profile id
                // from currentState.
                loadStatus()
                // Colleagues leave out the profile itself, and company stays null when none
                // remain, e.g. in a company of one.
                profile.companyId?.let { id ->
                    val name = companyRepository.getCompany(id).cached().entity.name
                    val colleagues = companyRepository.getEmployees(id).cached().map { it.entity }.filter { it.id != profile.id }
                    updateState { it.copy(companyID = id, companyName = name, company = colleagues.takeIf { c -> c.isNotEmpty() }?.to(name)) }
                }
            } catch (e: Exception) {
                // Any failure, even in loadStatus or the company lookups after SUCCESS was set,
                // ends in ERROR.
                updateState { it.copy(accountState = LazyLayout.ERROR) }
            }
        }
    }

    private suspend fun loadStatus() {
        val me = session.accountId.value
        val id = currentState.profile?.id
        // No status is worked out when signed out, before a profile loads, or on one's own
        // profile; matchStatus then keeps its earlier value.
        if (me == null || id == null || id == me) return
        val sent = eventRepository.requests(me, id).filter { it.status != RequestStatus.Ignored }
        val got = eventRepository.requests(id, me).filter { it.status != RequestStatus.Ignored }
        received = got.firstOrNull { it.status == RequestStatus.Pending }
        // Accepted in either direction wins, then a sent request, then a received one; e.g. sent
        // [Pending] and got [] gives RequestedConnection. Ignored requests were dropped above.
        val status = when {
            (sent + got).any { it.status == RequestStatus.Accepted } -> MatchStatus.Connected
            sent.isNotEmpty() -> MatchStatus.RequestedConnection
            got.isNotEmpty() -> MatchStatus.RequestingConnection
            else -> MatchStatus.NotConnected
        }
        updateState { it.copy(matchStatus = status) }
    }

    fun updateMessage(message: String) = updateState { it.copy(editForm = it.editForm?.copy(message = message)) }

    /**
     * A null editForm stays null; the picks are copied into the form.
     */
    fun updateTags(tags: List<TagEntity>, context: TagContext) = updateState {
        it.copy(
            editForm = when (context) {
                TagContext.SeekingTags -> it.editForm?.copy(seekingTags = tags.toList())
                TagContext.ProvidingTags -> it.editForm?.copy(providingTags = tags.toList())
            }
        )
    }

    /** The tags page hands its picks over ([updateTags]). */
    fun submitForm() = sendEvent(Event.SubmitForm)

    /** The tags page clears its own picks, under its own context ([updateTags]). */
    fun clearForm() = sendEvent(Event.ClearForm)

    /** Accepts the profile's pending request, or else sends it the request written. */
    fun sendRequest() {
        val form = currentState.editForm ?: return
        viewModelScope.launch {
            val request = received
            // A pending request from the profile is accepted instead, by its id and hash.
            val result = if (request != null) {
                eventRepository.answerMatch(request.id, RequestStatus.Accepted, request.hash)
            } else {
                // Both tag lists go as one deduplicated id list, e.g. seeking [3, 5] and providing
                // [5, 7] give [3, 5, 7].
                val tags = (form.seekingTags.orEmpty() + form.providingTags.orEmpty()).map { it.id }.distinct()
                eventRepository.requestMatch(eventId, form.account.id, form.message, tags)
            }
            // On failure no event goes out and the sheet stays open; runCatching keeps a failing
            // status reload from ending the coroutine.
            if (result.isSuccess) {
                sendEvent(Event.DisplaySuccessDialog)
                runCatching { loadStatus() }
            }
        }
    }

    @AssistedFactory
    interface Factory {
        fun build(handle: SavedStateHandle): MatchProfileViewModel
    }
}
