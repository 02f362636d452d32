package com.cs.ui.route

import android.os.Bundle
import androidx.annotation.IdRes
import androidx.navigation.NavController
import androidx.navigation.NavDirections
import androidx.navigation.NavOptions

/**
 * Where the app goes: a destination or nested graph of app_graph with its arguments. A request
 * that is an action rather than a place overrides [send].
 */
open class NavRequest(
    @IdRes override val actionId: Int,
    override val arguments: Bundle = Bundle()
) : NavDirections {

    open fun send(navController: NavController, navOptions: NavOptions?) {
        navController.navigate(this, navOptions)
    }

    /** One of the app's top places, see [Graph]. */
    class Forward(graph: Graph) : NavRequest(graph.destinationId)
}
