package com.cs.api

import com.cs.api.event.session.SessionJson
import retrofit2.http.GET
import retrofit2.http.Query

interface EventSessionService {
    /** The session of the event: one item, or none. */
    @GET("sessions")
    suspend fun sessions(@Query("eventId") eventId: Int, @Query("id") id: Int): List<SessionJson>
}
