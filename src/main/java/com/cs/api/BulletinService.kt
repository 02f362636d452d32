/*
 * Lists an event's bulletins newest first by sentAt, or fetches one bulletin by id.
 */
package com.cs.api

import com.cs.db.event.bulletin.BulletinEntity
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface BulletinService {
    @GET("bulletins?_sort=sentAt&_order=desc")
    suspend fun bulletins(@Query("eventId") eventId: Int): List<BulletinEntity>

    @GET("bulletins/{id}")
    suspend fun bulletin(@Path("id") id: Int): BulletinEntity
}
