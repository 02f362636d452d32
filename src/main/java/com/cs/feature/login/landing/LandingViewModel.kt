package com.cs.feature.login.landing

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.cs.api.tag.TagContext
import com.cs.feature.login.landing.LandingContract.Events
import com.cs.feature.login.landing.LandingContract.Page
import com.cs.feature.login.landing.LandingContract.State
import com.cs.feature.login.login.R
import com.cs.repository.session.SessionRepository
import com.cs.ui.CSViewModel
import com.cs.ui.UIState
import javax.inject.Inject
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Walks the account through its landing [pages]: accepting the terms, choosing the tags it seeks
 * and provides, adding a team. What is accepted or chosen is saved on the account; after the last
 * page, on to the session.
 */
class LandingViewModel(
    private val pages: List<Page>,
    private val sessionRepository: SessionRepository
) : CSViewModel<State, Events>(State()) {

    init {
        sessionRepository.terms.get().mapNotNull { it.data }
            .onEach { text -> updateState { it.copy(termsText = text) } }
            .launchIn(viewModelScope)
        viewModelScope.launch {
            runCatching { sessionRepository.account.first().entity }.onSuccess { account ->
                updateState { it.copy(seekingTags = account.seekingTags, providingTags = account.providingTags) }
            }
        }
    }

    /** The seeking tags for the tag editor; handing them over answers the request to edit them. */
    val seekingTags: List<Int>
        get() {
            updateState { it.copy(editSeekingTags = false) }
            return currentState.seekingTags.orEmpty()
        }

    /** The providing tags for the tag editor; handing them over answers the request to edit them. */
    val providingTags: List<Int>
        get() {
            updateState { it.copy(editProvidingTags = false) }
            return currentState.providingTags.orEmpty()
        }

    fun acceptTerms() = save({ copy(termsState = it) }, "termsAccepted" to true)

    /** Choosing the tags: the seeking ones first, then the providing ones, then they are saved. */
    fun acceptTagsPrompt() = updateState { it.copy(editSeekingTags = true) }

    fun updateTags(tags: List<Int>, tagContext: TagContext) {
        if (tagContext == TagContext.SeekingTags) {
            updateState { it.copy(seekingTags = tags, editProvidingTags = true) }
        } else {
            updateState { it.copy(providingTags = tags) }
            currentState.let { state ->
                save(
                    { copy(submitState = it) },
                    "seekingTags" to state.seekingTags.orEmpty(),
                    "providingTags" to state.providingTags.orEmpty(),
                    "tagsSubmitted" to true
                )
            }
        }
    }

    fun addTeam() = sendEvent(Events.AddTeam)

    /** The next page, or on to the session after the last. */
    fun next() {
        val page = currentState.curPage ?: 0
        if (page < pages.lastIndex) updateState { it.copy(curPage = page + 1) } else sendEvent(Events.ToSession)
    }

    /** Saves [fields] on the account, showing how it goes through [show]; saved, on to the next page. */
    private fun save(show: State.(UIState) -> State, vararg fields: Pair<String, Any?>) {
        updateState { it.show(UIState.Loading) }
        viewModelScope.launch {
            val saved = sessionRepository.updateAccount(*fields).isSuccess
            updateState { it.show(if (saved) UIState.Success else UIState.Error(R.string.landing_save_error)) }
            if (saved) next()
        }
    }

    /** Makes the view model of a [LandingFragment], for the pages it shows. */
    class Factory @Inject constructor(private val sessionRepository: SessionRepository) {
        fun create(fragment: LandingFragment): ViewModelProvider.Factory {
            val pages = fragment.pages
            return viewModelFactory { initializer { LandingViewModel(pages, sessionRepository) } }
        }
    }
}
