package com.cs.feature

import androidx.fragment.app.Fragment
import androidx.navigation.NavOptions
import com.cs.feature.login.landing.LandingContract
import com.cs.feature.login.login.R
import com.cs.ui.route.AppRouter
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

/** How the helpers below reach the app's router from any fragment. */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface AppRouterEntryPoint {
    fun appRouter(): AppRouter
}

private val Fragment.appRouter: AppRouter
    get() = EntryPointAccessors.fromApplication(requireContext(), AppRouterEntryPoint::class.java).appRouter()

/** Nothing to go back to: the screens of signing in are left behind. */
private val clearBackStack = NavOptions.Builder().setPopUpTo(R.id.app_graph, true).build()

/** On to the signed-in app, its dashboard. */
fun Fragment.toSession() = appRouter.send(appRouter.home(), clearBackStack)

/** On to the teams, to add one. */
fun Fragment.toTeams() = appRouter.send { teamsRoute(true) }

/** On to the landing [pages] the account has still to see. */
fun Fragment.toLanding(pages: List<LandingContract.Page>) = appRouter.send(appRouter.landingRoute(pages), clearBackStack)
