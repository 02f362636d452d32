package com.cs.repository.event

import com.cs.api.EventService
import com.cs.data.ValueRequest
import com.cs.db.event.Event
import com.cs.db.event.toEntity
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.Retrofit

@Singleton
class EventRepository @Inject constructor(retrofit: Retrofit) {
    private val service = retrofit.create(EventService::class.java)

    fun event(eventId: Int) = ValueRequest {
        val json = service.event(eventId)
        Event(json.toEntity(isRegistered = false), json.location)
    }

    /** Every event as the backend gives it, without locations. */
    fun events() = ValueRequest { service.events() }
}
