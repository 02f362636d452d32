/*
 * Loads one livestream into screen state and turns a click on it into a navigation event for the
 * fragment to act on. State starts empty and fills as the repository flow emits. A click before a
 * livestream has arrived is ignored.
 */
package com.cs.feature.livestream.detail

import androidx.lifecycle.viewModelScope
import com.cs.db.event.livestream.LiveStreamEntity
import com.cs.repository.event.livestream.LivestreamRepository
import com.cs.ui.CSViewModel
import com.cs.ui.UIState
import com.cs.ui.asUIState
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

data class LivestreamDetailState(val livestream: LiveStreamEntity? = null, val lazyState: UIState? = null)

sealed class LiveStreamDetailEvent {
    data class ToWebsite(val uri: String) : LiveStreamDetailEvent()
    object ToLiveStreamPlayback : LiveStreamDetailEvent()
}

/** A livestream; watching it plays it in the app when it has a stream, else opens its website. */
class LivestreamDetailViewModel @AssistedInject constructor(
    @Assisted livestreamId: Int,
    livestreamRepository: LivestreamRepository
) : CSViewModel<LivestreamDetailState, LiveStreamDetailEvent>(LivestreamDetailState()) {

    /**
     * Each emission replaces both the livestream and its loading state, so a resource without data
     * clears the livestream shown before.
     */
    init {
        livestreamRepository.getLivestream(livestreamId).get()
            .onEach { resource -> updateState { it.copy(livestream = resource.data, lazyState = resource.asUIState()) } }
            .launchIn(viewModelScope)
    }

    fun onLivestreamClicked() {
        val livestream = currentState.livestream ?: return
        when {
            // A playable stream wins over the website. With no url, no YouTube id and no website,
            // nothing is sent.
            livestream.url != null || livestream.youtubeId != null -> sendEvent(LiveStreamDetailEvent.ToLiveStreamPlayback)
            livestream.website != null -> sendEvent(LiveStreamDetailEvent.ToWebsite(livestream.website))
        }
    }

    @AssistedFactory
    interface Factory {
        fun create(livestreamId: Int): LivestreamDetailViewModel
    }
}
