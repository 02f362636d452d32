package com.cs.repository.event

import android.graphics.Bitmap
import android.util.Base64
import com.cs.api.AccountService
import com.cs.api.ApiModule
import com.cs.api.EventService
import com.cs.data.SessionStore
import com.cs.data.ValueRequest
import com.cs.db.account.Account
import com.cs.db.account.AccountEntity
import com.cs.db.event.Event
import com.cs.db.event.matches.Match
import com.cs.db.event.matches.MatchEntity
import com.cs.db.event.matches.RequestStatus
import com.cs.db.event.toEntity
import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.Retrofit

@Singleton
class EventRepository @Inject constructor(retrofit: Retrofit, private val session: SessionStore) {
    private val service = retrofit.create(EventService::class.java)

    fun event(eventId: Int) = ValueRequest {
        val json = service.event(eventId)
        Event(json.toEntity(isRegistered = false), json.location)
    }

    /** Every event as the backend gives it, without locations. */
    fun events() = ValueRequest { service.events() }

    // The event screen: the activity feed, people, connections and support.

    fun posts(eventId: Int) = ValueRequest { service.posts(eventId) }

    /** Posts as the signed-in account; the photo is stored as a JPEG data URI. */
    suspend fun post(eventId: Int, text: String, image: Bitmap?, tags: List<Int>) = runCatching {
        service.post(
            mapOf("eventId" to eventId, "accountId" to session.accountId.value, "text" to text, "image" to image?.toDataUri(), "tags" to tags)
        )
    }

    fun speakers(eventId: Int) = ValueRequest { service.speakers(eventId) }

    fun speaker(speakerId: Int) = ValueRequest { service.speaker(speakerId) }

    fun exhibitors(eventId: Int) = ValueRequest { service.exhibitors(eventId) }

    fun sponsors(eventId: Int) = ValueRequest { service.sponsors(eventId) }

    /** The connection requests in [status] sent to the signed-in account at the event. */
    fun matches(eventId: Int, status: RequestStatus) = ValueRequest {
        service.matches(eventId, session.accountId.value ?: -1, status).map { it.toMatch() }
    }

    suspend fun match(matchId: Int) = service.match(matchId).toMatch()

    suspend fun answerMatch(matchId: Int, status: RequestStatus, hash: String) = runCatching {
        service.answerMatch(matchId, mapOf("status" to status, "hash" to hash))
    }

    suspend fun account(accountId: Int) = accounts.account(accountId)

    suspend fun tags(ids: List<Int>) = if (ids.isEmpty()) emptyList() else service.tags(ids)

    /** A message to the event's support, or with no [eventId] to the app's. */
    suspend fun supportMessage(eventId: Int?, message: String) = runCatching {
        service.supportRequest(mapOf("eventId" to eventId, "accountId" to session.accountId.value, "message" to message))
    }

    // Exhibitors and match profiles.

    fun exhibitor(eventId: Int, exhibitorId: Int) = ValueRequest { service.exhibitors(eventId).first { it.id == exhibitorId } }

    /** The account [accountId], or the signed-in one for -1. */
    suspend fun profile(accountId: Int) = account(if (accountId == -1) session.accountId.value ?: -1 else accountId)

    suspend fun requests(accountId: Int, receiverId: Int) = service.requests(accountId, receiverId)

    /** A pending connection request from the signed-in account to [receiverId]. */
    suspend fun requestMatch(eventId: Int, receiverId: Int, message: String?, tags: List<Int>) = runCatching {
        service.requestMatch(
            mapOf(
                "eventId" to eventId, "accountId" to session.accountId.value, "receiverId" to receiverId, "message" to message,
                "tags" to tags, "status" to RequestStatus.Pending, "hash" to UUID.randomUUID().toString().take(6)
            )
        )
    }

    private val accounts = retrofit.create(AccountService::class.java)

    private fun JsonObject.toMatch() = Match(
        ApiModule.gson.fromJson(this, MatchEntity::class.java),
        getAsJsonObject("account")?.let { Account(ApiModule.gson.fromJson(it, AccountEntity::class.java)) }
    )

    private fun Bitmap.toDataUri(): String {
        val bytes = ByteArrayOutputStream().also { compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
        return "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
    }
}
