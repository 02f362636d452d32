/*
 * Registration shapes read from the backend: RegistrationJson with a nested summary of its event,
 * and RegistrationSessionJson for the sessions a registration lists. RegistrationService hands
 * these over as raw JSON, and their date and time fields are ISO text read by ApiModule's
 * adapters.
 */
package com.cs.api.registrations

import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime

/**
 * refundedAt, canceledAt and checkedInAt stay raw nullable strings, and the amounts are Doubles as
 * sent.
 */
data class RegistrationJson(
    val id: Int,
    val eventId: Int,
    val accountId: Int,
    val event: Event,
    val firstName: String,
    val lastName: String,
    val fullName: String,
    val email: String?,
    val phone: String?,
    val company: String?,
    val confirmationNumber: String,
    val refundedAt: String?,
    val canceledAt: String?,
    val checkedInAt: String?,
    val totalAmountPaid: Double,
    val totalFeesAttendeePaid: Double,
    val totalRefundedAmount: Double,
    val paymentType: String?,
    val photoIdImageUrl: String?,
    val workflowState: String?,
    val promoCode: String?,
    val registrantTypeId: String?,
    val formattedPaymentType: String?,
    val formattedTotalPricePaid: String?,
    val hasRegistrationPriceTiers: Boolean,
    val isOfflinePayment: Boolean,
    val title: String?
) {
    data class Event(
        val location: Location?,
        val name: String,
        val startDate: LocalDateTime,
        val imageThumb: String?,
        val imageSmall: String?,
        val imageMedium: String?
    )

    /**
     * Only the location's id is read here; the full location comes from
     * RegistrationService.location.
     */
    data class Location(val id: Int)
}

data class RegistrationSessionJson(
    val id: Int,
    val name: String,
    val room: String?,
    val description: String?,
    val slug: String,
    val mandatory: Boolean,
    val breakout: Boolean,
    val full: Boolean,
    val startTime: LocalTime,
    val endTime: LocalTime,
    val parentId: Int?,
    val time: String,
    val imageThumb: String?,
    val imageSmall: String?,
    val imageMedium: String?
)
