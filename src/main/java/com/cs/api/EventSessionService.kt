package com.cs.api

import com.cs.api.event.session.SessionJson
import com.google.gson.JsonObject
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface EventSessionService {
    /** The session of the event: one item, or none. */
    @GET("sessions")
    suspend fun sessions(@Query("eventId") eventId: Int, @Query("id") id: Int): List<SessionJson>

    // The schedule: an event's sessions, one session, and the breakouts of a session.

    @GET("sessions?_sort=startTime")
    suspend fun sessions(@Query("eventId") eventId: Int): List<JsonObject>

    @GET("sessions/{id}")
    suspend fun session(@Path("id") id: Int): JsonObject

    @GET("sessions?_sort=startTime")
    suspend fun breakouts(@Query("parentId") parentId: Int): List<SessionJson>
}
