/*
 * Keeps the tag picker's state. Popular and all tags load together, then show() filters the
 * current page's tags by the query and maps the picked ids to tags. Each query change, page toggle
 * or pick calls show() again, and each pick also sends the full id list as a SendResult event.
 */
package com.cs.feature.tags.add

import androidx.lifecycle.viewModelScope
import com.cs.db.tag.TagEntity
import com.cs.repository.tag.TagRepository
import com.cs.ui.CSViewModel
import com.cs.ui.asUIState
import com.cs.ui.combineStates
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/** Picks tags, starting from those the screen was handed; each change is sent back as a result. */
class AddTagsViewModel @AssistedInject constructor(
    @Assisted args: AddTagsFragmentArgs,
    tagRepository: TagRepository
) : CSViewModel<AddTagsContract.State, AddTagsContract.Event>(AddTagsContract.State()) {

    /**
     * A mutable copy of the handed-in ids, kept in the order they were picked.
     */
    private val selectedIds = args.tags.toMutableList()
    /**
     * Cached so that show() can filter again without reloading.
     */
    private var popularTags = emptyList<TagEntity>()
    private var allTags = emptyList<TagEntity>()

    init {
        // combine emits nothing until both flows have emitted at least once.
        combine(tagRepository.getPopularTags().get(), tagRepository.getTags().get(), ::Pair)
            .onEach { (popular, all) ->
                popularTags = popular.data.orEmpty()
                allTags = all.data.orEmpty()
                updateState { it.copy(lazyState = combineStates(popular.asUIState(), all.asUIState())) }
                // tags stays null until neither request is loading.
                if (!popular.isLoading && !all.isLoading) show()
            }.launchIn(viewModelScope)
    }

    fun query(text: String) {
        updateState { it.copy(query = text) }
        show()
    }

    fun togglePage() {
        // Flips page between 0 and 1.
        updateState { it.copy(page = 1 - it.page) }
        show()
    }

    fun selectTag(tag: TagEntity) {
        // remove returns false when the id is absent, so the same call either unpicks or picks the
        // tag.
        if (!selectedIds.remove(tag.id)) selectedIds += tag.id
        show()
        // The whole current selection is sent each time, not just the change.
        sendEvent(AddTagsContract.Event.SendResult(selectedIds.toList()))
    }

    private fun show() = updateState { state ->
        state.copy(
            tags = (if (state.page == 0) popularTags else allTags).filter { it.name.contains(state.query, ignoreCase = true) },
            selectedTags = selectedIds.mapNotNull { id -> allTags.firstOrNull { it.id == id } }
        )
    }

    @AssistedFactory
    interface Factory {
        fun create(args: AddTagsFragmentArgs): AddTagsViewModel
    }
}
