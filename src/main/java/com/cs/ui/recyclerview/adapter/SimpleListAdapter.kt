package com.cs.ui.recyclerview.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.cs.data.Diffable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * A list of [M], each shown by a [B] that [bind] fills. A tap on a row, or on a child view that
 * [initViewHolder] gives the holder as click listener, reaches [clicks] with the view tapped.
 * Rows are the same item when their [Diffable] ids (else the items) are equal.
 */
open class SimpleListAdapter<M, B : ViewBinding>(
    private val inflate: (LayoutInflater, ViewGroup, Boolean) -> B,
    private val bind: (B, M) -> Unit,
    private val initViewHolder: (ViewHolder) -> Unit = {}
) : ListAdapter<M, SimpleListAdapter<M, B>.ViewHolder>(diffCallback()) {

    private val clickEvents = MutableSharedFlow<ClickEvent<M>>(extraBufferCapacity = 16)
    val clicks: Flow<ClickEvent<M>> = clickEvents

    class ClickEvent<M>(val model: M, val view: View, val position: Int) {
        val item: M get() = model
    }

    inner class ViewHolder(val binding: B) : RecyclerView.ViewHolder(binding.root), View.OnClickListener {
        override fun onClick(v: View) {
            val position = bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) clickEvents.tryEmit(ClickEvent(getItem(position), v, position))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(inflate(LayoutInflater.from(parent.context), parent, false)).also {
            it.binding.root.setOnClickListener(it)
            initViewHolder(it)
        }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = bind(holder.binding, getItem(position))
}

private fun <M> diffCallback() = object : DiffUtil.ItemCallback<M>() {
    override fun areItemsTheSame(oldItem: M & Any, newItem: M & Any) =
        if (oldItem is Diffable<*> && newItem is Diffable<*>) oldItem.id == newItem.id else oldItem == newItem

    @Suppress("DiffUtilEquals")
    override fun areContentsTheSame(oldItem: M & Any, newItem: M & Any) = oldItem == newItem
}
