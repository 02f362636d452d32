/*
 * Converts registration and session JSON objects from the API into the database entity objects
 * that are stored locally. Each extension function copies matching fields one to one. Fields the
 * JSON does not provide are filled in here: survey, survey response and livestream ids start as
 * null, and the session's day comes from the caller.
 */
package com.cs.db.registration

import com.cs.api.registrations.RegistrationJson
import com.cs.api.registrations.RegistrationSessionJson
import com.cs.db.event.session.SessionEntity

/**
 * The caller passes dayId because the session JSON has no day field. Null image URLs are stored as
 * empty strings, so the thumbImage, smallImage and mediumImage columns are never null.
 */
fun RegistrationSessionJson.toEntity(dayId: Int) =
    SessionEntity(
        id = id,
        name = name,
        room = room,
        description = description,
        slug = slug,
        mandatory = mandatory,
        breakout = breakout,
        full = full,
        startTime = startTime,
        endTime = endTime,
        dayId = dayId,
        parentId = parentId,
        surveyId = null,
        surveyResponseId = null,
        time = time,
        thumbImage = imageThumb.orEmpty(),
        smallImage = imageSmall.orEmpty(),
        mediumImage = imageMedium.orEmpty(),
        livestreamId = null
    )

/**
 * The JSON id is stored as serverId. The nested event object is flattened into eventName,
 * eventDate and event image columns. If the event has no location, locationId is null.
 */
fun RegistrationJson.toEntity() =
    RegistrationEntity(
        serverId = id,
        eventId = eventId,
        accountId = accountId,
        locationId = event.location?.id,
        firstName = firstName,
        lastName = lastName,
        fullName = fullName,
        email = email,
        phone = phone,
        company = company,
        confirmationNumber = confirmationNumber,
        refundedAt = refundedAt,
        canceledAt = canceledAt,
        checkedInAt = checkedInAt,
        totalAmountPaid = totalAmountPaid,
        totalFeesAttendeePaid = totalFeesAttendeePaid,
        totalRefundedAmount = totalRefundedAmount,
        paymentType = paymentType,
        photoIdImageUrl = photoIdImageUrl,
        workflowState = workflowState,
        promoCode = promoCode,
        registrantTypeId = registrantTypeId,
        formattedPaymentType = formattedPaymentType,
        formattedTotalPricePaid = formattedTotalPricePaid,
        hasRegistrationPriceTiers = hasRegistrationPriceTiers,
        isOfflinePayment = isOfflinePayment,
        title = title,
        eventName = event.name,
        eventDate = event.startDate,
        eventImageThumb = event.imageThumb,
        eventImageSmall = event.imageSmall,
        eventImageMedium = event.imageMedium
    )
