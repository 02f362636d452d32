/*
 * Retrofit calls for an event and what belongs to it, mostly lists filtered by eventId through
 * query parameters. Several paths ask json-server to expand a parent (_expand) or to sort (_sort,
 * _order). Writes send loose field maps, and most of them return the server's object as a raw
 * JsonObject for the caller to read.
 */
package com.cs.api

import com.cs.api.event.EventJson
import com.cs.api.event.livestream.LiveStreamableType
import com.cs.db.event.exhibitor.ExhibitorEntity
import com.cs.db.event.livestream.LiveStreamEntity
import com.cs.db.event.matches.MatchEntity
import com.cs.db.event.matches.RequestStatus
import com.cs.db.event.post.Post
import com.cs.db.event.speaker.SpeakerEntity
import com.cs.db.event.sponsor.SponsorEntity
import com.cs.db.tag.TagEntity
import com.google.gson.JsonObject
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface EventService {
    /**
     * _expand=location fills EventJson.location from the event's location id.
     */
    @GET("events/{id}?_expand=location")
    suspend fun event(@Path("id") id: Int): EventJson

    /** Every event, without its location (json-server expands none where one event has none). */
    @GET("events")
    suspend fun events(): List<EventJson>

    /**
     * Posts come newest first by id, each carrying its author as account.
     */
    @GET("posts?_expand=account&_sort=id&_order=desc")
    suspend fun posts(@Query("eventId") eventId: Int): List<Post>

    @POST("posts")
    suspend fun post(@Body post: Map<String, @JvmSuppressWildcards Any?>): JsonObject

    /**
     * Retrofit writes type through its toString, so the query holds the enum's name, Event or
     * Session.
     */
    @GET("livestreams")
    suspend fun livestreams(@Query("eventId") eventId: Int, @Query("type") type: LiveStreamableType): List<LiveStreamEntity>

    @GET("speakers")
    suspend fun speakers(@Query("eventId") eventId: Int): List<SpeakerEntity>

    @GET("speakers/{id}")
    suspend fun speaker(@Path("id") id: Int): SpeakerEntity

    @GET("exhibitors")
    suspend fun exhibitors(@Query("eventId") eventId: Int): List<ExhibitorEntity>

    @GET("sponsors")
    suspend fun sponsors(@Query("eventId") eventId: Int): List<SponsorEntity>

    /** Connection requests with their sender (`account`). */
    @GET("matches?_expand=account")
    suspend fun matches(
        @Query("eventId") eventId: Int,
        @Query("receiverId") receiverId: Int,
        @Query("status") status: RequestStatus
    ): List<JsonObject>

    /**
     * Returns one request with its sender embedded, the same shape that matches returns.
     */
    @GET("matches/{id}?_expand=account")
    suspend fun match(@Path("id") id: Int): JsonObject

    /**
     * Only the keys given are sent, such as a new status, and the map's values may not be null.
     */
    @PATCH("matches/{id}")
    suspend fun answerMatch(@Path("id") id: Int, @Body answer: Map<String, @JvmSuppressWildcards Any>): JsonObject

    /**
     * Retrofit repeats the id key once per element, so an empty list adds no id parameter at all.
     */
    @GET("tags")
    suspend fun tags(@Query("id") ids: List<Int>): List<TagEntity>

    @POST("supportRequests")
    suspend fun supportRequest(@Body request: Map<String, @JvmSuppressWildcards Any?>): JsonObject

    // Livestreams and match profiles.

    @GET("livestreams/{id}")
    suspend fun livestream(@Path("id") id: Int): LiveStreamEntity

    /** The requests [accountId] sent to [receiverId]. */
    @GET("matches")
    suspend fun requests(@Query("accountId") accountId: Int, @Query("receiverId") receiverId: Int): List<MatchEntity>

    /**
     * Creates a request; requests reads back the ones already sent between two accounts.
     */
    @POST("matches")
    suspend fun requestMatch(@Body request: Map<String, @JvmSuppressWildcards Any?>): JsonObject
}
