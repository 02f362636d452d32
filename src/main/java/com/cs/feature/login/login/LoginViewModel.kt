package com.cs.feature.login.login

import androidx.annotation.StringRes
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.cs.db.account.Account
import com.cs.feature.login.landing.LandingContract.Page
import com.cs.feature.login.login.LoginContract.Error
import com.cs.feature.login.login.LoginContract.Event
import com.cs.feature.login.login.LoginContract.Mode
import com.cs.feature.login.login.LoginContract.State
import com.cs.repository.session.SessionRepository
import com.cs.ui.CSViewModel
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * Signs in with an email and a password, or with a sign-in link: asked for by email, or its
 * [token] handed to the screen. Signed in, on to the landing pages the account has left, else to
 * the session.
 */
class LoginViewModel @AssistedInject constructor(
    @Assisted handle: SavedStateHandle,
    @Assisted token: String?,
    private val sessionRepository: SessionRepository
) : CSViewModel<State, Event>(State()) {

    init {
        // A link's token is good once, so it is not tried again when the screen is restored.
        if (token != null && handle.get<Boolean>(TOKEN_USED) != true) {
            handle[TOKEN_USED] = true
            signIn(R.string.login_error_link) { sessionRepository.loginWithToken(token) }
        }
    }

    fun updateEmail(value: String) = updateState { it.copy(email = value) }

    fun updatePassword(value: String) = updateState { it.copy(password = value) }

    fun toggleMode() =
        updateState { it.copy(mode = if (it.mode == Mode.Password) Mode.MagicLink else Mode.Password) }

    /** From the inbox back to asking for a link. */
    fun back() = updateState { if (it.mode == Mode.Inbox) it.copy(mode = Mode.MagicLink) else it }

    fun loginClicked() {
        val state = currentState
        if (!state.isValid || state.isLoading) return
        when (state.mode) {
            Mode.Password -> signIn(R.string.login_error_credentials) { sessionRepository.login(state.email.orEmpty(), state.password.orEmpty()) }
            Mode.MagicLink -> load(R.string.login_error_email, { sessionRepository.requestMagicLink(state.email.orEmpty()) }) {
                updateState { it.copy(mode = Mode.Inbox) }
            }
            Mode.Inbox -> sendEvent(Event.ToEmail)
        }
    }

    private fun signIn(@StringRes refused: Int, call: suspend () -> Result<Account>) = load(refused, call) { account ->
        val pages = Page.left(account.entity)
        sendEvent(if (pages.isEmpty()) Event.ToSession else Event.ToLanding(pages))
    }

    /** Runs [call]; a failure becomes an error, [refused] when the backend said no. */
    private fun <T> load(@StringRes refused: Int, call: suspend () -> Result<T>, onSuccess: (T) -> Unit) {
        updateState { it.copy(isLoading = true) }
        viewModelScope.launch {
            val result = call()
            val error = result.exceptionOrNull()?.let {
                Error(if ((it as? HttpException)?.code() in 400..499) refused else R.string.login_error_network)
            }
            updateState { it.copy(isLoading = false, error = error ?: it.error) }
            result.onSuccess(onSuccess)
        }
    }

    @AssistedFactory
    interface Factory {
        fun create(handle: SavedStateHandle, token: String?): LoginViewModel
    }

    private companion object {
        const val TOKEN_USED = "tokenUsed"
    }
}
