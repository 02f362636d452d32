package com.cs.feature.tag

import com.cs.api.tag.TagContext
import com.cs.db.tag.TagEntity
import com.cs.feature.tag.databinding.ItemTagBinding
import com.cs.ui.recyclerview.adapter.SimpleListAdapter

/** Tags shown as rows. The smallest form the event area calls; the tag area owns this class. */
class TagAdapter {
    companion object {
        /** Rows show each tag's name, then [bind] fills them; [context] and [isSelected] are the screen's. */
        @Suppress("UNUSED_PARAMETER")
        fun simple(context: TagContext, bind: (ItemTagBinding, TagEntity) -> Unit, isSelected: (TagEntity) -> Boolean) =
            SimpleListAdapter<TagEntity, ItemTagBinding>(ItemTagBinding::inflate, { item, tag ->
                item.itemTagName.text = tag.name
                bind(item, tag)
            })
    }
}
