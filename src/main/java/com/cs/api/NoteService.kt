/*
 * Reads, creates and patches an event's notes; create and update send loose field maps and decode
 * the note that comes back.
 */
package com.cs.api

import com.cs.db.notes.NoteEntity
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface NoteService {
    /**
     * A null accountId leaves that filter out of the query.
     */
    @GET("notes")
    suspend fun notes(@Query("eventId") eventId: Int, @Query("accountId") accountId: Int?): List<NoteEntity>

    @GET("notes/{id}")
    suspend fun note(@Path("id") id: Int): NoteEntity

    @POST("notes")
    suspend fun create(@Body note: Map<String, @JvmSuppressWildcards Any?>): NoteEntity

    @PATCH("notes/{id}")
    suspend fun update(@Path("id") id: Int, @Body note: Map<String, @JvmSuppressWildcards Any?>): NoteEntity
}
