/*
 * State and one-shot events for a single registration's sheet; uiState stays null until the first
 * response, and handledQRCode holds the generated code image.
 */
package com.cs.feature.dashboard.registrations.registration

import android.content.Intent
import android.graphics.Bitmap
import com.cs.db.location.LocationEntity
import com.cs.db.registration.Registration
import com.cs.ui.UIState

interface RegistrationContract {

    data class State(
        val uiState: UIState? = null,
        val registration: Registration? = null,
        val location: LocationEntity? = null,
        val handledQRCode: Bitmap? = null
    )

    sealed class Event {
        data class Location(val intent: Intent) : Event()
        object Dismiss : Event()
    }
}
