package com.cs.ui.route

import androidx.annotation.IdRes
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import com.cs.ui.R
import timber.log.Timber

/**
 * The app's routes, and the one place that sends them: on the NavController of the activity that
 * is shown (MainActivity attaches it).
 */
class AppRouter {

    private var navController: NavController? = null

    fun attach(controller: NavController) {
        navController = controller
    }

    fun detach(controller: NavController) {
        if (navController === controller) navController = null
    }

    fun send(route: AppRouter.() -> NavRequest) = send(route(this))

    fun send(route: NavRequest) = send(route, null)

    fun send(route: NavRequest, navOptions: NavOptions?) {
        val controller = navController ?: return
        try {
            route.send(controller, navOptions)
        } catch (e: IllegalArgumentException) {
            // The same as safeNavigate: a route that is not reachable from here is dropped.
            Timber.w(e, "Route %s not sent", route)
        }
    }

    private fun route(@IdRes id: Int, vararg args: Pair<String, Any?>) = NavRequest(id, bundleOf(*args))

    // Home (com.galsalix.pmbc)

    /** A landing page is given by its ordinal. */
    fun landingRoute(pages: List<Enum<*>>) =
        route(R.id.landing_graph, "pages" to pages.map { it.ordinal }.toIntArray())

    fun dashboardRoute() = route(R.id.dashboard_graph)

    fun notificationRoute(id: Int) = route(R.id.dashboard_graph, "notificationId" to id)

    fun loginRoute() = route(R.id.login_graph)

    fun signUpRoute() = route(R.id.required_signup_graph)
}
