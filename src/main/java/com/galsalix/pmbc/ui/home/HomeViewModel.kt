package com.galsalix.pmbc.ui.home

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.cs.feature.login.landing.LandingContract
import com.cs.repository.session.SessionRepository
import com.cs.ui.CSViewModel
import com.galsalix.pmbc.AppGraphArgs
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Signed out, or when the account cannot be loaded, shows Log in and Sign up. Signed in, sends the
 * user to the landing pages still to see, else on to the session.
 */
class HomeViewModel @AssistedInject constructor(
    @Assisted handle: SavedStateHandle,
    sessionRepository: SessionRepository
) : CSViewModel<HomeState, HomeEvent>(HomeState()) {

    private val args = AppGraphArgs.fromSavedStateHandle(handle)

    init {
        viewModelScope.launch {
            val account = if (!sessionRepository.isSignedIn) null else try {
                sessionRepository.account.first()
            } catch (e: Exception) {
                Timber.w(e, "Account not loaded")
                null
            }
            if (account == null) {
                updateState { it.copy(contentVisible = true) }
                return@launch
            }
            val pages = LandingContract.Page.left(account.entity)
            sendEvent(if (pages.isEmpty()) HomeEvent.ToSession(args.notification) else HomeEvent.ToLanding(pages))
        }
    }

    @AssistedFactory
    interface Factory {
        fun create(handle: SavedStateHandle): HomeViewModel
    }
}
