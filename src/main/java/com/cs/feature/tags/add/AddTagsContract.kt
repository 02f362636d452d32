package com.cs.feature.tags.add

import com.cs.db.tag.TagEntity
import com.cs.ui.UIState

object AddTagsContract {

    /**
     * [page] 0 shows the popular tags, 1 all tags; [tags] are those of the page that hold [query].
     * On the all-tags page a back press goes to the popular page.
     */
    data class State(
        val page: Int = 0,
        val query: String = "",
        val tags: List<TagEntity>? = null,
        val selectedTags: List<TagEntity> = emptyList(),
        val lazyState: UIState = UIState.Loading
    ) {
        val isBackDispatcherEnabled: Boolean get() = page == 1
    }

    sealed class Event {
        /** The ids of the tags picked so far, for the screen that asked. */
        data class SendResult(val selectedTags: Collection<Int>) : Event()
    }
}
