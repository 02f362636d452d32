package com.cs.feature.event.schedule

import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import com.cs.ui.route.NavRequest

/** What the schedule asks of the device rather than of the app's places. */
sealed class ScheduleRouteAction : NavRequest(0) {

    /** Asks the launcher to pin [link] to the home screen. */
    class AddToHomeScreen(private val link: ShortcutInfoCompat?) : ScheduleRouteAction() {
        override fun send(navController: NavController, navOptions: NavOptions?) {
            link?.let { ShortcutManagerCompat.requestPinShortcut(navController.context, it, null) }
        }
    }
}
