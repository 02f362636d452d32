package com.cs.feature.tag

import com.cs.api.tag.TagContext
import com.cs.data.ValueRequest
import com.cs.db.tag.TagEntity
import com.cs.ui.UIState
import kotlinx.coroutines.flow.Flow

interface TagsListContract {

    /** The fragment that holds a TagsListFragment: where its tags come from and what a tap does. */
    interface Parent {
        val provider: Provider
        fun tagSelected(tag: TagEntity, context: TagContext): Boolean
        fun tagInfo(tag: TagEntity, context: TagContext): Boolean
    }

    /** A company's or an account's name and tags, by id. */
    interface Provider {
        fun getName(id: Int): Flow<String>
        fun getProvidingTags(id: Int): ValueRequest<List<TagEntity>>
        fun getSeekingTags(id: Int): ValueRequest<List<TagEntity>>
    }

    /** The provider's name and tag lists, and the ids of the signed-in account's own tags. */
    data class State(
        val name: String? = null,
        val providingLazy: UIState = UIState.Loading,
        val seeksLazy: UIState = UIState.Loading,
        val providingTags: List<TagEntity>? = null,
        val seekingTags: List<TagEntity>? = null,
        val providingAccountTags: List<Int>? = null,
        val seekingAccountTags: List<Int>? = null
    ) {
        fun headerState() = name
        fun providingLazyState() = providingLazy
        fun seeksLazyState() = seeksLazy
        fun providingTagsState() = providingTags
        fun seekingTagsState() = seekingTags
        fun providingAccountTagsState() = providingAccountTags
        fun seekingAccountTagsState() = seekingAccountTags
    }
}
