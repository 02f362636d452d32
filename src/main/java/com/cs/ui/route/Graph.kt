package com.cs.ui.route

import androidx.annotation.IdRes
import com.cs.ui.R

/** The app's top places, by the user they belong to. */
sealed class Graph(@IdRes val destinationId: Int) {
    object Employee {
        object Home : Graph(R.id.dashboard_graph)
    }
}
