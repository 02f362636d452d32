/*
 * Reads and creates registrations through the registration service, turning its raw JsonObjects
 * into Registration values with their price tiers and sessions. A single registration also fetches
 * the location named inside its event. The register method fills a free RegistrationJson,
 * serialises it with the app's Gson, removes its id, adds empty lists and posts the result.
 */
package com.cs.repository.registration

import com.cs.api.ApiModule
import com.cs.api.RegistrationService
import com.cs.api.registrations.RegistrationJson
import com.cs.api.registrations.RegistrationSessionJson
import com.cs.data.ValueRequest
import com.cs.db.account.AccountEntity
import com.cs.db.event.EventEntity
import com.cs.db.location.LocationEntity
import com.cs.db.registration.Registration
import com.cs.db.registration.RegistrationPriceTier
import com.cs.db.registration.toEntity
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.Retrofit

@Singleton
class RegistrationRepository @Inject constructor(retrofit: Retrofit) {
    private val service = retrofit.create(RegistrationService::class.java)

    /** The account's registrations, without their locations. */
    fun registrations(accountId: Int) = ValueRequest { service.registrations(accountId).map { it.toRegistration(null) } }

    /** One registration with the location of its event. */
    fun registration(id: Int) = ValueRequest {
        val json = service.registration(id)
        // Follows event.location.id. If any step is missing, or location is not an object, no
        // location call is made and the location is null.
        json.toRegistration((json.getAsJsonObject("event")?.get("location") as? JsonObject)?.get("id")?.asInt?.let { service.location(it) })
    }

    /** Registers [account] for [event], free of charge; the backend keeps it and gives it an id. */
    suspend fun register(event: EventEntity, account: AccountEntity): Result<Registration> = runCatching {
        // The confirmation number joins the two ids, so event 12 and account 5 give PM-12-5.
        val json = RegistrationJson(
            id = 0, eventId = event.id, accountId = account.id,
            event = RegistrationJson.Event(
                event.locationId?.let { RegistrationJson.Location(it) }, event.name, event.startDate,
                event.featuredImage, event.featuredImage, event.featuredImage
            ),
            firstName = account.firstName, lastName = account.lastName, fullName = "${account.firstName} ${account.lastName}",
            email = account.email, phone = account.phoneNumber, company = null,
            confirmationNumber = "PM-${event.id}-${account.id}",
            refundedAt = null, canceledAt = null, checkedInAt = null,
            totalAmountPaid = 0.0, totalFeesAttendeePaid = 0.0, totalRefundedAmount = 0.0,
            paymentType = "free", photoIdImageUrl = null, workflowState = "complete", promoCode = null,
            registrantTypeId = null, formattedPaymentType = "Free", formattedTotalPricePaid = null,
            hasRegistrationPriceTiers = false, isOfflinePayment = false, title = account.title
        )
        // The Gson tree is edited instead of the data class, so id can be left out and empty
        // priceTiers and sessions arrays can be added.
        val body = ApiModule.gson.toJsonTree(json).asJsonObject.apply {
            remove("id")
            add("priceTiers", JsonArray())
            add("sessions", JsonArray())
        }
        // The service's reply is read back as the stored registration, without a location.
        service.register(body).toRegistration(null)
    }

    /**
     * A missing priceTiers or sessions array gives an empty list. Each session is converted with
     * toEntity(0).
     */
    private fun JsonObject.toRegistration(location: LocationEntity?) = Registration(
        entity = ApiModule.gson.fromJson(this, RegistrationJson::class.java).toEntity(),
        priceTiers = getAsJsonArray("priceTiers")?.map { ApiModule.gson.fromJson(it, RegistrationPriceTier::class.java) }.orEmpty(),
        sessions = getAsJsonArray("sessions")?.map { ApiModule.gson.fromJson(it, RegistrationSessionJson::class.java).toEntity(0) }.orEmpty(),
        location = location
    )
}
