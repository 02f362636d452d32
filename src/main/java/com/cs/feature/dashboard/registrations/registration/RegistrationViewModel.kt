package com.cs.feature.dashboard.registrations.registration

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.cs.feature.dashboard.R
import com.cs.repository.registration.RegistrationRepository
import com.cs.ui.CSViewModel
import com.cs.ui.UIState
import com.cs.ui.asUIState
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/** One registration with its code image, which [saveImage] keeps on the device. */
class RegistrationViewModel @AssistedInject constructor(
    @Assisted registrationId: Int,
    registrationRepository: RegistrationRepository,
    private val saveImageUseCase: SaveImageUseCase
) : CSViewModel<RegistrationContract.State, RegistrationContract.Event>(RegistrationContract.State()) {

    init {
        viewModelScope.launch {
            registrationRepository.registration(registrationId).get().collect { response ->
                val registration = response.data
                updateState {
                    it.copy(
                        uiState = response.asUIState(errorError = UIState.Error(R.string.registrations_error)),
                        registration = registration,
                        location = registration?.location,
                        handledQRCode = it.handledQRCode ?: registration?.let { r -> codeImage(r.entity.confirmationNumber) }
                    )
                }
            }
        }
    }

    fun saveImage() {
        val image = currentState.handledQRCode ?: return
        val registration = currentState.registration ?: return
        viewModelScope.launch { saveImageUseCase.saveImage(image, registration.entity.confirmationNumber) }
    }

    fun toLocation() {
        val location = currentState.location ?: return
        sendEvent(RegistrationContract.Event.Location(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(location.navigatableAddress())))))
    }

    @AssistedFactory
    interface Factory {
        fun create(registrationId: Int): RegistrationViewModel
    }

    private companion object {
        /**
         * The image the door scans. No QR encoder is on the class path yet (ZXing is asked for), so
         * this stand-in shows the confirmation number in plain text on white.
         */
        fun codeImage(text: String): Bitmap = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888).apply {
            val canvas = Canvas(this)
            canvas.drawColor(Color.WHITE)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 48f; textAlign = Paint.Align.CENTER }
            canvas.drawText(text, 240f, 256f, paint)
        }
    }
}
