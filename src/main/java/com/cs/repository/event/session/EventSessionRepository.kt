/*
 * Builds SessionWithDay values from the session service, pairing each session with its day. The
 * list and single-session loads go through toSession on raw JSON, which first needs the event's
 * speakers from the event service.
 */
package com.cs.repository.event.session

import com.cs.api.ApiModule
import com.cs.api.EventService
import com.cs.api.EventSessionService
import com.cs.api.event.session.SessionJson
import com.cs.data.ValueRequest
import com.cs.db.event.session.SessionWithDay
import com.cs.db.event.session.toEntity
import com.cs.db.event.speaker.SpeakerEntity
import com.google.gson.JsonObject
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.Retrofit

@Singleton
class EventSessionRepository @Inject constructor(retrofit: Retrofit) {
    private val service = retrofit.create(EventSessionService::class.java)

    fun getSession(eventId: Int, sessionId: Int) = ValueRequest {
        // Only the first returned session is used, and an empty list throws NoSuchElementException
        // inside the request.
        val json = service.sessions(eventId, sessionId).first()
        SessionWithDay(json.toEntity(), json.day.toEntity(eventId), livestream = json.livestream)
    }

    // The schedule: the event's sessions (breakouts are inside theirs) and one session in full.

    private val events = retrofit.create(EventService::class.java)

    fun sessions(eventId: Int) = ValueRequest {
        val speakers = events.speakers(eventId)
        // Speakers load once for all sessions. Sessions with a parentId are breakouts, so they are
        // dropped from the list.
        service.sessions(eventId).map { it.toSession(eventId, speakers) }.filter { it.entity.parentId == null }
    }

    /** The session with its speakers and breakout sessions. */
    fun session(sessionId: Int) = ValueRequest {
        val json = service.session(sessionId)
        // The event id comes from the session JSON because the caller gives only the session id. A
        // missing eventId throws.
        val eventId = json.get("eventId").asInt
        json.toSession(eventId, events.speakers(eventId))
            .copy(breakoutSessions = service.breakouts(sessionId).map { it.toEntity() })
    }

    /** A session's `speakerIds` name its speakers among the event's. */
    private fun JsonObject.toSession(eventId: Int, speakers: List<SpeakerEntity>): SessionWithDay {
        val json = ApiModule.gson.fromJson(this, SessionJson::class.java)
        // A missing speakerIds array gives no speakers. For example, ids [3, 7] keep only speakers
        // 3 and 7.
        val ids = getAsJsonArray("speakerIds")?.map { it.asInt }.orEmpty()
        return SessionWithDay(json.toEntity(), json.day.toEntity(eventId), speakers.filter { it.id in ids }, livestream = json.livestream)
    }
}
