package com.cs.feature.meeting

import android.content.Context
import com.cs.ui.recyclerview.SpaceItemDecoration

/** 2dp around each tile of a grid, so neighbouring tiles are 4dp apart. */
class GridSpaceItemDecoration(context: Context) : SpaceItemDecoration(0, context)
