/*
 * Loads one request's details in a single coroutine at creation. That coroutine fetches the match
 * by its numeric key, then the sender account, then the sender's company if it has one, and
 * finally the sender's seeking and providing tags. lazyState moves from Loading to Success, or to
 * an error if any step throws. accept and ignore send the answer with the hash from the navigation
 * arguments. They raise buttonState while it runs, then set acceptEnabled from the outcome. The
 * injected Factory turns navigation arguments into a saved-state factory for this view model.
 */
package com.cs.feature.event.request

import androidx.lifecycle.viewModelScope
import com.cs.db.account.AccountEntity
import com.cs.db.company.CompanyEntity
import com.cs.db.event.matches.RequestStatus
import com.cs.db.tag.TagEntity
import com.cs.feature.event.R
import com.cs.repository.company.CompanyRepository
import com.cs.repository.event.EventRepository
import com.cs.ui.CSViewModel
import com.cs.ui.UIState
import com.cs.ui.ext.savedStateFactory
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/** The sender of a request, with their company. */
data class RequestAccount(val entity: AccountEntity, val company: CompanyEntity?)

/**
 * buttonState is true only while an answer is in flight; acceptEnabled says whether the buttons
 * may act.
 */
data class ConnectionRequestState(
    val account: RequestAccount? = null,
    val receiverName: String? = null,
    val message: String? = null,
    val acceptEnabled: Boolean? = null,
    val seekingTags: List<TagEntity>? = null,
    val providingTags: List<TagEntity>? = null,
    val lazyState: UIState? = null,
    val buttonState: Boolean? = null
)

/** One connection request: who sent it, why, their tags; accept or ignore it while it is pending. */
class ConnectionRequestViewModel(
    senderAccountId: Int,
    private val connectionKey: String,
    connectionName: String,
    private val hash: String,
    private val eventRepository: EventRepository,
    companyRepository: CompanyRepository
) : CSViewModel<ConnectionRequestState, Nothing>(ConnectionRequestState(receiverName = connectionName)) {

    init {
        viewModelScope.launch {
            updateState { it.copy(lazyState = UIState.Loading) }
            try {
                // connectionKey must be numeric: for a key like "abc", toInt throws, and the catch
                // below shows the error state.
                val request = eventRepository.match(connectionKey.toInt())
                val sender = eventRepository.account(senderAccountId)
                // A sender without a companyId gets a null company and no repository call.
                val company = sender.companyId?.let { companyRepository.getCompany(it).cached().entity }
                // acceptEnabled is true only while the request is still Pending, so a request that
                // was already accepted or ignored opens with its buttons disabled.
                updateState {
                    it.copy(
                        account = RequestAccount(sender, company),
                        message = request.entity.message,
                        acceptEnabled = request.entity.status == RequestStatus.Pending
                    )
                }
                // The tags are fetched after the first update, so the sender and message can show
                // while lazyState is still Loading.
                val seeking = eventRepository.tags(sender.seekingTags)
                val providing = eventRepository.tags(sender.providingTags)
                updateState { it.copy(seekingTags = seeking, providingTags = providing, lazyState = UIState.Success) }
            } catch (e: Exception) {
                updateState { it.copy(lazyState = UIState.Error(R.string.ui_error_default)) }
            }
        }
    }

    fun accept() = answer(RequestStatus.Accepted)

    fun ignore() = answer(RequestStatus.Ignored)

    /**
     * This coroutine sits outside the loading try block, and connectionKey is parsed again for the
     * call.
     */
    private fun answer(status: RequestStatus) {
        viewModelScope.launch {
            updateState { it.copy(buttonState = true) }
            val result = eventRepository.answerMatch(connectionKey.toInt(), status, hash)
            updateState { it.copy(buttonState = false) }
            // Leaving the loading state enables the buttons, so whether they stay enabled comes after.
            yield()
            // A successful answer disables the buttons, and a failed one leaves them enabled for
            // another try.
            updateState { it.copy(acceptEnabled = result.isFailure) }
        }
    }

    class Factory @Inject constructor(
        private val eventRepository: EventRepository,
        private val companyRepository: CompanyRepository
    ) {
        @Suppress("UNUSED_PARAMETER")
        fun getFactory(
            senderAccountId: Int,
            receiverAccountId: Int,
            connectionKey: String,
            connectionName: String,
            hash: String
        ) = savedStateFactory {
            // connectionName seeds receiverName in the initial state.
            ConnectionRequestViewModel(senderAccountId, connectionKey, connectionName, hash, eventRepository, companyRepository)
        }
    }
}
