/*
 * Runs a five-step form whose current step is position. updateStep writes the text of a step. next
 * checks that step, then either advances or, on the last step, registers, while back steps back or
 * dismisses. nextState derives the Next button's look from the same state. Once registered, both
 * next and back send the router on to the details screen.
 */
package com.cs.feature.signup.required

import android.util.Patterns
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.cs.feature.signup.R
import com.cs.repository.session.SessionRepository
import com.cs.ui.CSViewModel
import com.cs.ui.UIState
import com.cs.ui.route.AppRouter
import com.cs.ui.route.NavRequest
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import timber.log.Timber

/** The steps of the form, by position: first name, last name, email, password, the password again. */
data class RequiredSignupState(
    val firstName: String? = null,
    val lastName: String? = null,
    val email: String? = null,
    val password: String? = null,
    val repeatPassword: String? = null,
    val position: Int? = 0,
    val isRegistering: Boolean = false,
    val isRegistered: Boolean = false
)

sealed class RequiredSignupEvent {
    object Dismiss : RequiredSignupEvent()
    data class RegistrationSuccessful(val name: String) : RequiredSignupEvent()
}

/**
 * The sign-up form, a step at a time: each step goes on once filled in well, and the last one
 * registers the account. Registered, leaving the form goes on to the profile details.
 */
class RequiredSignupViewModel @AssistedInject constructor(
    @Assisted handle: SavedStateHandle,
    private val sessionRepository: SessionRepository,
    private val appRouter: AppRouter
) : CSViewModel<RequiredSignupState, RequiredSignupEvent>(RequiredSignupState()) {

    /** Next is open while the step shown is filled in well; it loads while registering. */
    val nextState: Flow<UIState> = state.map {
        // Registering wins over validity, so the button shows loading even though the last step is
        // valid.
        when {
            it.isRegistering -> UIState.Loading
            it.isStepValid() -> UIState.Success
            else -> UIState.None
        }
    }

    fun updateStep(step: Int, text: String) = updateState {
        // Every step past 3 writes repeatPassword.
        when (step) {
            0 -> it.copy(firstName = text)
            1 -> it.copy(lastName = text)
            2 -> it.copy(email = text)
            3 -> it.copy(password = text)
            else -> it.copy(repeatPassword = text)
        }
    }

    fun next() {
        val state = currentState
        val position = state.position ?: 0
        // The order matters. A registered form only leaves, and an invalid step or a running
        // request does nothing; only then does position decide. With STEPS 5, positions 0 to 3
        // advance and 4 registers.
        when {
            state.isRegistered -> back()
            state.isRegistering || !state.isStepValid() -> Unit
            position < STEPS - 1 -> updateState { it.copy(position = position + 1) }
            else -> register(state)
        }
    }

    fun back() {
        val position = currentState.position ?: 0
        when {
            // After registration, back goes on to the profile details instead of moving between
            // steps.
            currentState.isRegistered ->
                appRouter.send(NavRequest(R.id.action_requiredSignupFragment_to_detailsSignupFragment))
            // Above step 0, back moves one step; at step 0 it emits Dismiss.
            position > 0 -> updateState { it.copy(position = position - 1) }
            else -> sendEvent(RequiredSignupEvent.Dismiss)
        }
    }

    private fun register(state: RequiredSignupState) {
        // Set before launching, so a second next during the request stops at the isRegistering
        // check.
        updateState { it.copy(isRegistering = true) }
        viewModelScope.launch {
            val result = sessionRepository.register(
                state.firstName.orEmpty(), state.lastName.orEmpty(), state.email.orEmpty(), state.password.orEmpty()
            )
            // isRegistering is cleared either way. On failure, isRegistered stays false, leaving
            // the user on the last step to try again.
            updateState { it.copy(isRegistering = false, isRegistered = result.isSuccess) }
            // The name comes from the state captured when registration began.
            result.onSuccess { sendEvent(RequiredSignupEvent.RegistrationSuccessful(state.firstName.orEmpty())) }
                .onFailure { Timber.w(it, "Registration failed") }
        }
    }

    private fun RequiredSignupState.isStepValid() = when (position ?: 0) {
        0 -> !firstName.isNullOrBlank()
        1 -> !lastName.isNullOrBlank()
        2 -> email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches()
        // Needs six or more characters: "abcde" fails and "abcdef" passes, while null counts as
        // length 0.
        3 -> (password?.length ?: 0) >= MIN_PASSWORD
        else -> repeatPassword == password
    }

    @AssistedFactory
    interface Factory {
        fun create(handle: SavedStateHandle): RequiredSignupViewModel
    }

    companion object {
        const val STEPS = 5
        private const val MIN_PASSWORD = 6
    }
}
