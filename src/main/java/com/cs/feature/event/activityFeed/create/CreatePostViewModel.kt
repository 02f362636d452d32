/*
 * Holds the draft of a new activity-feed post and turns it into a PostForm for whoever observes
 * this view model's events. The signed-in account's picture and name stream into state from the
 * session repository for as long as the view model lives. setText, setImage and setTags edit the
 * draft. createPostForm reads the current state once and emits CreatePost followed by Dismiss, in
 * that order.
 */
package com.cs.feature.event.activityFeed.create

import android.graphics.Bitmap
import com.cs.api.tag.TagContext
import com.cs.data.fullName
import com.cs.feature.event.activityFeed.PostForm
import com.cs.repository.session.SessionRepository
import com.cs.ui.CSViewModel
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Every field has a default, so the initial state is an empty draft with the add-photo option
 * shown and posting disabled.
 */
data class CreatePostState(
    val profileIcon: String? = null,
    val profileName: String? = null,
    val text: String = "",
    val textLength: Int? = 0,
    val image: Bitmap? = null,
    val showAddPhoto: Boolean? = true,
    val canPost: Boolean? = false,
    val tags: List<Int>? = null
)

sealed class CreatePostEvent {
    object AddImage : CreatePostEvent()
    object AddTags : CreatePostEvent()
    object Dismiss : CreatePostEvent()
    class CreatePost(val postForm: PostForm) : CreatePostEvent()
}

/** A post being written: up to [MAX_LENGTH] characters, a photo and tags. */
class CreatePostViewModel @AssistedInject constructor(
    sessionRepository: SessionRepository
) : CSViewModel<CreatePostState, CreatePostEvent>(CreatePostState()) {

    /**
     * Each account emission replaces the header fields, and a missing small image is stored as an
     * empty string rather than null.
     */
    init {
        sessionRepository.account
            .onEach { acc -> updateState { it.copy(profileIcon = acc.entity.smallImage.orEmpty(), profileName = acc.entity.fullName) } }
            .launchIn(viewModelScope)
    }

    /**
     * canPost needs non-blank text of at most MAX_LENGTH characters. For example, 255 characters
     * pass, 256 fail, and "   " fails even though textLength is 3.
     */
    fun setText(text: String) = updateState {
        it.copy(text = text, textLength = text.length, canPost = text.isNotBlank() && text.length <= MAX_LENGTH)
    }

    fun setImage(bitmap: Bitmap) = updateState { it.copy(image = bitmap, showAddPhoto = false) }

    /**
     * Only the tag ids are kept, and they replace any earlier list.
     */
    @Suppress("UNUSED_PARAMETER")
    fun setTags(context: TagContext, tags: List<Int>) = updateState { it.copy(tags = tags) }

    /**
     * Only an event goes out here; the picked bitmap comes back through setImage.
     */
    fun toggleImage() = sendEvent(CreatePostEvent.AddImage)

    fun createPostForm() {
        val state = currentState
        // The text is trimmed only here, and null tags become an empty list, so the form always
        // carries a list.
        sendEvent(CreatePostEvent.CreatePost(PostForm(state.text.trim(), state.image, state.tags.orEmpty())))
        // Dismiss follows CreatePost, so an observer receives the form before it is told to close.
        sendEvent(CreatePostEvent.Dismiss)
    }

    @AssistedFactory
    interface Factory {
        fun create(): CreatePostViewModel
    }

    companion object {
        const val MAX_LENGTH = 255
    }
}
