package com.cs.api

import com.cs.api.event.EventJson
import retrofit2.http.GET
import retrofit2.http.Path

interface EventService {
    @GET("events/{id}?_expand=location")
    suspend fun event(@Path("id") id: Int): EventJson

    /** Every event, without its location (json-server expands none where one event has none). */
    @GET("events")
    suspend fun events(): List<EventJson>
}
