package com.galsalix.pmbc.ui.home

import com.cs.feature.login.landing.LandingContract
import com.galsalix.pmbc.services.notifications.NotificationArgs

/** Null until the session is known; true shows Log in and Sign up. */
data class HomeState(val contentVisible: Boolean? = null)

sealed class HomeEvent {
    data class ToLanding(val pages: List<LandingContract.Page>) : HomeEvent()
    data class ToSession(val notification: NotificationArgs?) : HomeEvent()
}
