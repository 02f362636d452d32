/*
 * Walks the profile steps in enum order and then saves them on the account. When created, it fills
 * the state from the current account. The setters change theme, bio and phone in state, while the
 * photo is held only as a Bitmap field. On the last step, next calls save, which sends everything
 * to SessionRepository and emits Success if that works.
 */
package com.cs.feature.signup.detail

import android.graphics.Bitmap
import android.util.Base64
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.cs.data.fullName
import com.cs.repository.session.SessionRepository
import com.cs.ui.CSViewModel
import com.cs.ui.theme.Theme
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The declaration order is the order next walks; Phone, being last, triggers the save.
 */
enum class SignupDetailStep { Profile, Bio, Phone }

sealed class SignupDetailEvent {
    object Success : SignupDetailEvent()
}

/** [theme] and [themeIndex] both index the themes: the background's and the picker's. */
data class SignupDetailState(
    val theme: Int? = null,
    val step: SignupDetailStep? = SignupDetailStep.Profile,
    val bio: String? = null,
    val phoneNumber: String? = null,
    val title: CharSequence? = null,
    val themeIndex: Int? = null
)

/**
 * The signed-in account's profile, a step at a time: a photo and a colour theme, a bio, a phone
 * number. After the last step the profile is saved on the account.
 */
class SignupDetailViewModel @AssistedInject constructor(
    @Assisted handle: SavedStateHandle,
    private val sessionRepository: SessionRepository,
    private val themes: List<@JvmSuppressWildcards Theme>
) : CSViewModel<SignupDetailState, SignupDetailEvent>(SignupDetailState()) {

    private var image: Bitmap? = null

    init {
        viewModelScope.launch {
            // Only the first account emitted is read. If reading it throws, the state keeps its
            // defaults and nothing is logged.
            runCatching { sessionRepository.account.first().entity }.onSuccess { account ->
                val theme = themes.indexOfFirst { it.id == account.colorId }.coerceAtLeast(0)
                updateState {
                    it.copy(
                        title = account.fullName, bio = account.bio, phoneNumber = account.phoneNumber,
                        theme = theme, themeIndex = theme
                    )
                }
            }
        }
    }

    fun setThemeId(id: Int) {
        val index = themes.indexOfFirst { it.id == id }
        // An unknown id leaves the theme unchanged.
        if (index >= 0) updateState { it.copy(theme = index, themeIndex = index) }
    }

    fun setImage(bitmap: Bitmap) {
        image = bitmap
    }

    fun setBio(bio: String) = updateState { it.copy(bio = bio) }

    fun setPhoneNumber(phoneNumber: String) = updateState { it.copy(phoneNumber = phoneNumber) }

    fun next() {
        val steps = SignupDetailStep.values()
        // A null step counts as the first. From Profile, next goes to Bio, from Bio to Phone, and
        // on Phone it saves instead of moving.
        val step = currentState.step ?: steps.first()
        if (step != steps.last()) updateState { it.copy(step = steps[step.ordinal + 1]) } else save()
    }

    private fun save() {
        val state = currentState
        viewModelScope.launch {
            // The theme, stored as an index, is turned back into that theme's id. A missing theme
            // or photo sends null for its key, and a failure is only logged.
            sessionRepository.updateAccount(
                "bio" to state.bio,
                "phoneNumber" to state.phoneNumber,
                "colorId" to state.theme?.let { themes[it].id },
                "smallImage" to image?.toDataUrl()
            ).onSuccess { sendEvent(SignupDetailEvent.Success) }
                .onFailure { Timber.w(it, "Profile not saved") }
        }
    }

    /** A small copy of the photo as a data URL, which the image loader reads like any other. */
    private fun Bitmap.toDataUrl(): String {
        // The width is always PHOTO_SIZE and the height keeps the ratio: 1024x768 becomes 128 by
        // 128 * 768 / 1024 = 96. coerceAtLeast(1) keeps a zero width out of the division.
        val small = Bitmap.createScaledBitmap(this, PHOTO_SIZE, PHOTO_SIZE * height / width.coerceAtLeast(1), true)
        // NO_WRAP keeps the Base64 text on one line, as a data URL needs.
        val bytes = ByteArrayOutputStream().also { small.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
        return "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    @AssistedFactory
    interface Factory {
        fun create(handle: SavedStateHandle): SignupDetailViewModel
    }

    private companion object {
        const val PHOTO_SIZE = 128
    }
}
