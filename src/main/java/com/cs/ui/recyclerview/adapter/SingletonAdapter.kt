/*
 * Shows fixed items as a section that can be switched on and off. isVisible decides whether
 * getItemCount reports all items or none, and its setter tells the RecyclerView of the change.
 */
package com.cs.ui.recyclerview.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

/** Fixed [items], each shown by a [B] that [bind] fills; none show while not [isVisible]. */
class SingletonAdapter<M, B : ViewBinding>(
    private val items: List<M>,
    private val inflate: (LayoutInflater, ViewGroup, Boolean) -> B,
    private val bind: (B, M) -> Unit
) : RecyclerView.Adapter<SingletonAdapter.Holder<B>>() {

    class Holder<B : ViewBinding>(val binding: B) : RecyclerView.ViewHolder(binding.root)

    var isVisible = false
        set(value) {
            if (field == value) return
            field = value
            // The early return on an unchanged value keeps the same range from being inserted or
            // removed twice, which would break the RecyclerView's count.
            if (value) notifyItemRangeInserted(0, items.size) else notifyItemRangeRemoved(0, items.size)
        }

    override fun getItemCount() = if (isVisible) items.size else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder<B>, position: Int) = bind(holder.binding, items[position])
}
