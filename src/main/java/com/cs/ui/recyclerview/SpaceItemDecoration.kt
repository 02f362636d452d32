/*
 * Adds an equal pixel margin on every side of each RecyclerView item.
 */
package com.cs.ui.recyclerview

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cs.ui.ext.convertDpToPixel

/** Space around each item: [size] 0 leaves 4dp between items, 1 leaves 8dp. */
open class SpaceItemDecoration(size: Int, context: Context) : RecyclerView.ItemDecoration() {

    /**
     * Neighbours get this space twice: size 0 gives 2dp per side, so 4dp between items; any other
     * size gives 4dp, so 8dp.
     */
    private val space = context.convertDpToPixel(if (size == 0) 2f else 4f).toInt()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) =
        outRect.set(space, space, space, space)
}
