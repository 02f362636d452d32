package com.cs.ui.route

import android.content.Context
import android.content.Intent
import android.net.Uri

sealed class NavigatorDirections {
    object Dashboard : NavigatorDirections()

    /** Directions to an address in the device's maps app. */
    data class Navigate(val address: String) : NavigatorDirections()
}

/** Directions that view models send, to places of the app or to other apps. */
class Navigator(private val context: Context, private val appRouter: AppRouter) {

    infix fun send(direction: NavigatorDirections) {
        when (direction) {
            NavigatorDirections.Dashboard -> appRouter.send { dashboardRoute() }
            is NavigatorDirections.Navigate -> context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(direction.address)))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
