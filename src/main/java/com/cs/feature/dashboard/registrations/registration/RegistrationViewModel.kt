/*
 * Watches one registration and mirrors each response into state, drawing its QR code from the
 * confirmation number the first time a registration arrives. saveImage and toLocation act on
 * whatever state holds when they are called, and do nothing until the data they need has loaded.
 */
package com.cs.feature.dashboard.registrations.registration

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.cs.feature.dashboard.R
import com.cs.repository.registration.RegistrationRepository
import com.cs.ui.CSViewModel
import com.cs.ui.UIState
import com.cs.ui.asUIState
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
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
                // handledQRCode is drawn once and kept across later emissions, so a changed
                // confirmation number does not redraw it.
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
        // A geo URI with 0,0 coordinates and the address as its query lets a maps app search by
        // address; encoding keeps spaces and commas in the address from breaking the URI.
        sendEvent(RegistrationContract.Event.Location(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(location.navigatableAddress())))))
    }

    @AssistedFactory
    interface Factory {
        fun create(registrationId: Int): RegistrationViewModel
    }

    private companion object {
        /** The QR code the door scans: [text] in black on white. */
        fun codeImage(text: String): Bitmap {
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 480, 480)
            // The matrix is read row by row into a flat array: index i maps to column i % width
            // and row i / width, so with width 480 index 481 is the pixel at column 1, row 1.
            val pixels = IntArray(matrix.width * matrix.height) { if (matrix[it % matrix.width, it / matrix.width]) Color.BLACK else Color.WHITE }
            return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        }
    }
}
