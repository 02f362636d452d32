package com.galsalix.pmbc.services.notifications

import java.io.Serializable

/** A notification the app was opened from, with the data it carried. */
data class NotificationArgs(val data: Map<String, String>) : Serializable {
    companion object {
        const val EXTRA = "notification"
    }
}
