/*
 * Holds one registration as a flat row: the attendee's names and contacts, the event it belongs to
 * with a copy of that event's name, date and image sizes, and the payment totals both as numbers
 * and as ready-formatted strings. Refund, cancel and check-in times are kept as nullable strings,
 * not parsed dates.
 */
package com.cs.db.registration

import org.threeten.bp.LocalDateTime

data class RegistrationEntity(
    val serverId: Int,
    val eventId: Int,
    val accountId: Int,
    val locationId: Int?,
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
    val title: String?,
    val eventName: String,
    val eventDate: LocalDateTime,
    val eventImageThumb: String?,
    val eventImageSmall: String?,
    val eventImageMedium: String?
)
