package com.cs.repository.event.session

import com.cs.api.EventSessionService
import com.cs.data.ValueRequest
import com.cs.db.event.session.SessionWithDay
import com.cs.db.event.session.toEntity
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.Retrofit

@Singleton
class EventSessionRepository @Inject constructor(retrofit: Retrofit) {
    private val service = retrofit.create(EventSessionService::class.java)

    fun getSession(eventId: Int, sessionId: Int) = ValueRequest {
        val json = service.sessions(eventId, sessionId).first()
        SessionWithDay(json.toEntity(), json.day.toEntity(eventId), livestream = json.livestream)
    }
}
