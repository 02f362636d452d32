package com.cs.feature.tag

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.cs.db.tag.TagEntity
import com.cs.feature.tag.databinding.ItemTagBinding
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
}
