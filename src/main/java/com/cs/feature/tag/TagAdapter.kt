package com.cs.feature.tag

import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.view.isVisible
import com.cs.api.tag.TagContext
import com.cs.db.tag.TagEntity
import com.cs.feature.tag.databinding.ItemTagBinding
import com.cs.ui.recyclerview.adapter.SimpleListAdapter

/** Lists of tags: each row shows the tag's name, then what [bind] adds; a row tap reaches `clicks`. */
class TagAdapter {

    companion object {

        /**
         * Rows marked selected where [isSelected] holds. With [onInfo], each row shows its info button,
         * and a tap on it reaches [onInfo] (the row's binding, its tag, the button, [context]).
         */
        fun simple(
            context: TagContext,
            bind: (ItemTagBinding, TagEntity) -> Unit,
            isSelected: (TagEntity) -> Boolean,
            onInfo: ((ItemTagBinding, TagEntity, View, TagContext) -> Unit)? = null
        ) = SimpleListAdapter<TagEntity, ItemTagBinding>(ItemTagBinding::inflate, { binding, tag ->
            binding.itemTagName.text = tag.name
            binding.root.isSelected = isSelected(tag)
            binding.itemTagInfo.isVisible = onInfo != null
            binding.itemTagInfo.setOnClickListener { onInfo?.invoke(binding, tag, it, context) }
            bind(binding, tag)
        })

        /** The rows of [simple], without info buttons. */
        fun dense(context: TagContext, bind: (ItemTagBinding, TagEntity) -> Unit, isSelected: (TagEntity) -> Boolean) =
            simple(context, bind, isSelected)

        /** The text colour of a tag the account has in [context]. */
        @ColorRes
        fun matchColor(context: TagContext) = when (context) {
            TagContext.ProvidingTags -> R.color.barney
            TagContext.SeekingTags -> R.color.lightRoyalBlue
        }

        /** The background of a tag the account has in [context]. */
        @DrawableRes
        fun matchBackground(context: TagContext) = when (context) {
            TagContext.ProvidingTags -> R.drawable.bg_tag_providing_match
            TagContext.SeekingTags -> R.drawable.bg_tag_seeking_match
        }
    }
}
