package com.cs.ui.ext

import android.os.Bundle
import androidx.annotation.IdRes
import androidx.navigation.NavController
import androidx.navigation.NavDirections
import androidx.navigation.NavOptions
import com.cs.ui.route.NavRequest
import timber.log.Timber

/**
 * Navigates unless [directions] cannot be reached from the current destination (a second tap
 * while the first navigation runs): then nothing happens. A [NavRequest] is sent its own way.
 */
fun NavController.safeNavigate(directions: NavDirections, navOptions: NavOptions? = null) = safely {
    if (directions is NavRequest) directions.send(this, navOptions) else navigate(directions, navOptions)
}

fun NavController.safeNavigate(@IdRes resId: Int, args: Bundle?, navOptions: NavOptions?) = safely {
    navigate(resId, args, navOptions)
}

private inline fun safely(navigate: () -> Unit) {
    try {
        navigate()
    } catch (e: IllegalArgumentException) {
        Timber.w(e, "Navigation dropped")
    }
}
