package com.cs.feature.login.login

import android.content.Context
import android.util.Patterns
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.cs.feature.login.landing.LandingContract

object LoginContract {

    sealed class Event {
        /** Open an email app, to find the sign-in link. */
        object ToEmail : Event()
        data class ToLanding(val pages: List<LandingContract.Page>) : Event()
        object ToSession : Event()
    }

    /** Signing in with a password, asking for a sign-in link by email, or waiting for that link. */
    enum class Mode(
        @StringRes val loginButtonText: Int,
        @StringRes val toggleButtonText: Int,
        @DrawableRes val loginButtonIcon: Int?
    ) {
        Password(R.string.login_submit, R.string.login_toggle_link, null),
        MagicLink(R.string.login_send_link, R.string.login_toggle_password, null),
        Inbox(R.string.login_open_email, R.string.login_toggle_password, R.drawable.login_email)
    }

    data class State(
        val mode: Mode = Mode.Password,
        val isLoading: Boolean = false,
        val email: String? = null,
        val password: String? = null,
        val error: Error? = null
    ) {
        val isValid: Boolean
            get() = when (mode) {
                Mode.Inbox -> true
                Mode.MagicLink -> email.isEmail()
                Mode.Password -> email.isEmail() && !password.isNullOrEmpty()
            }

        private fun String?.isEmail() = this != null && Patterns.EMAIL_ADDRESS.matcher(this).matches()
    }

    /** A failure to tell the user; each one is told once. */
    class Error(@StringRes private val text: Int) {
        fun getString(context: Context): CharSequence = context.getString(text)
    }
}
