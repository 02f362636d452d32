/*
 * Lists themes as 48dp square images and draws one as selected. A tap goes out through clicks as
 * its Theme; only setIndex changes the selection.
 */
package com.cs.ui.theme

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.cs.ui.ext.convertDpToPixel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/** The [themes] to pick from, each as its art; the one at the index set by [setIndex] stands out. */
class ThemeAdapter(private val themes: List<Theme>) : RecyclerView.Adapter<ThemeAdapter.Holder>() {

    class Click(val theme: Theme)

    class Holder(val view: ImageView) : RecyclerView.ViewHolder(view)

    /**
     * tryEmit never suspends; with no collector the tap is dropped, and 16 slots hold taps a slow
     * collector hasn't taken.
     */
    private val clickEvents = MutableSharedFlow<Click>(extraBufferCapacity = 16)
    val clicks: Flow<Click> = clickEvents

    /**
     * -1 matches no position, so nothing is selected until setIndex.
     */
    private var index = -1

    @Suppress("NotifyDataSetChanged")
    fun setIndex(index: Int) {
        this.index = index
        // Rebinds every row, since both the old and the new selection change alpha.
        notifyDataSetChanged()
    }

    override fun getItemCount() = themes.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val size = parent.context.convertDpToPixel(48f).toInt()
        return Holder(ImageView(parent.context).apply {
            layoutParams = ViewGroup.LayoutParams(size, size)
            scaleType = ImageView.ScaleType.CENTER_CROP
        }).apply {
            // A position of -1 means the holder has no current row, so that tap is ignored.
            view.setOnClickListener { bindingAdapterPosition.takeIf { it >= 0 }?.let { clickEvents.tryEmit(Click(themes[it])) } }
        }
    }

    override fun onBindViewHolder(holder: Holder, position: Int) = with(holder.view) {
        setImageResource(themes[position].base)
        isSelected = position == index
        alpha = if (isSelected) 1f else 0.4f
    }
}
