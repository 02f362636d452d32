package com.cs.feature.tag

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.cs.api.tag.TagContext
import com.cs.db.tag.TagEntity
import com.cs.feature.tag.databinding.ItemTagBinding
import com.cs.ui.recyclerview.adapter.SimpleListAdapter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Tags, the first three unless expanded; those among the account's own tags are marked. A tap on
 * a tag or on its info button reaches [behavior].
 */
class TagAdapter : RecyclerView.Adapter<TagAdapter.Holder>() {

    sealed class Behavior {
        data class Info(val tag: TagEntity) : Behavior()
        data class Click(val tag: TagEntity) : Behavior()
    }

    class Holder(val binding: ItemTagBinding) : RecyclerView.ViewHolder(binding.root)

    private val behaviors = MutableSharedFlow<Behavior>(extraBufferCapacity = 16)
    val behavior: Flow<Behavior> = behaviors

    private var tags: List<TagEntity> = emptyList()
    private var accountTags: List<Int> = emptyList()

    var isExpanded = false
        private set

    @Suppress("NotifyDataSetChanged")
    fun setTags(tags: List<TagEntity>) {
        this.tags = tags
        notifyDataSetChanged()
    }

    @Suppress("NotifyDataSetChanged")
    fun setAccountTags(tags: List<Int>) {
        accountTags = tags
        notifyDataSetChanged()
    }

    @Suppress("NotifyDataSetChanged")
    fun setExpanded(isExpanded: Boolean) {
        this.isExpanded = isExpanded
        notifyDataSetChanged()
    }

    override fun getItemCount() = if (isExpanded) tags.size else minOf(tags.size, 3)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemTagBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) = with(holder.binding) {
        val tag = tags[position]
        itemTagName.text = tag.name
        itemTagMatchText.isVisible = tag.id in accountTags
        root.setOnClickListener { behaviors.tryEmit(Behavior.Click(tag)) }
        itemTagInfo.setOnClickListener { behaviors.tryEmit(Behavior.Info(tag)) }
    }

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
