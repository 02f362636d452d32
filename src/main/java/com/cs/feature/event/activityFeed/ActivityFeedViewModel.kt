/*
 * Keeps an event's posts and load state, collecting the repository's posts source from creation
 * until the view model is cleared. It sends no events, as its event type is Nothing.
 */
package com.cs.feature.event.activityFeed

import androidx.lifecycle.viewModelScope
import com.cs.db.event.post.Post
import com.cs.repository.event.EventRepository
import com.cs.ui.CSViewModel
import com.cs.ui.UIState
import com.cs.ui.asUIState
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

data class ActivityFeedState(val posts: List<Post>? = null, val uiState: UIState? = null)

/** The event's posts, newest first. */
class ActivityFeedViewModel @AssistedInject constructor(
    @Assisted eventId: Int,
    eventRepository: EventRepository
) : CSViewModel<ActivityFeedState, Nothing>(ActivityFeedState()) {

    /**
     * One source object backs both the collection in init and refresh.
     */
    private val posts = eventRepository.posts(eventId)

    init {
        posts.get()
            .onEach { res -> updateState { it.copy(posts = res.data, uiState = res.asUIState()) } }
            .launchIn(viewModelScope)
    }

    fun refresh() {
        // Only asks the source to reload; state changes solely through the collection started in
        // init.
        viewModelScope.launch { posts.refresh() }
    }

    @AssistedFactory
    interface Factory {
        fun create(eventId: Int): ActivityFeedViewModel
    }
}
