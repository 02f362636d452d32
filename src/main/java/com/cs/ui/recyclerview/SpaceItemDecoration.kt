package com.cs.ui.recyclerview

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Space around each item: [size] 0 leaves 4dp between items, 1 leaves 8dp. */
class SpaceItemDecoration(size: Int, context: Context) : RecyclerView.ItemDecoration() {

    private val space = ((if (size == 0) 2 else 4) * context.resources.displayMetrics.density).toInt()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) =
        outRect.set(space, space, space, space)
}
