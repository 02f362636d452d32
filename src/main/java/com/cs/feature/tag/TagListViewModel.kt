/*
 * Gathers, for one provider id, its name and its providing and seeking tag lists, plus the
 * signed-in account's providing and seeking tag ids, into TagsListContract.State. Each source runs
 * as its own flow in viewModelScope and writes only its own fields through updateState, so the
 * results can arrive in any order without overwriting each other.
 */
package com.cs.feature.tag

import androidx.lifecycle.viewModelScope
import com.cs.repository.session.SessionRepository
import com.cs.ui.CSViewModel
import com.cs.ui.asUIState
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/** The tags [provider] gives for [providerId], beside the signed-in account's own. */
class TagListViewModel @AssistedInject constructor(
    @Assisted providerId: Int,
    @Assisted provider: TagsListContract.Provider,
    sessionRepository: SessionRepository
) : CSViewModel<TagsListContract.State, Unit>(TagsListContract.State()) {

    init {
        // catch ends this flow quietly on error, so name stays null.
        provider.getName(providerId).onEach { name -> updateState { it.copy(name = name) } }
            .catch { }.launchIn(viewModelScope)
        // The load status and the list come from the same response, so they change together.
        provider.getProvidingTags(providerId).get()
            .onEach { response -> updateState { it.copy(providingLazy = response.asUIState(), providingTags = response.data) } }
            .launchIn(viewModelScope)
        provider.getSeekingTags(providerId).get()
            .onEach { response -> updateState { it.copy(seeksLazy = response.asUIState(), seekingTags = response.data) } }
            .launchIn(viewModelScope)
        // Each account emission replaces both id lists, so the match marks follow changes to the
        // account. Errors end this flow quietly.
        sessionRepository.account
            .onEach { account -> updateState { it.copy(providingAccountTags = account.entity.providingTags, seekingAccountTags = account.entity.seekingTags) } }
            .catch { }.launchIn(viewModelScope)
    }

    /**
     * Supplies the provider id and provider at creation; the session repository is injected.
     */
    @AssistedFactory
    interface Factory {
        fun create(providerId: Int, provider: TagsListContract.Provider): TagListViewModel
    }
}
