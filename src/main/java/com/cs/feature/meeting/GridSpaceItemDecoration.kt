package com.cs.feature.meeting

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** 2dp around each tile of a grid, so neighbouring tiles are 4dp apart. */
class GridSpaceItemDecoration(context: Context) : RecyclerView.ItemDecoration() {

    private val space = (2 * context.resources.displayMetrics.density).toInt()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) =
        outRect.set(space, space, space, space)
}
