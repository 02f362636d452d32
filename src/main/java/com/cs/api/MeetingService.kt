/*
 * Reads and answers an account's meeting invitations, each decoded with its meeting expanded. It
 * also creates meetings and invitations, looks meetings up by code, and lists accounts.
 */
package com.cs.api

import com.cs.db.account.AccountEntity
import com.cs.db.event.meeting.MeetingEntity
import com.cs.db.event.meeting.invitation.MeetingInvitationEntity
import com.google.gson.JsonObject
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface MeetingService {
    /**
     * A null accountId leaves the parameter out, so the list is not narrowed to one account.
     */
    @GET("meetingInvitations?_expand=meeting")
    suspend fun invitations(@Query("eventId") eventId: Int, @Query("accountId") accountId: Int?): List<MeetingInvitationEntity>

    @GET("meetingInvitations/{id}?_expand=meeting")
    suspend fun invitation(@Path("id") id: Int): MeetingInvitationEntity

    @POST("meetingInvitations")
    suspend fun invite(@Body invitation: Map<String, @JvmSuppressWildcards Any?>): JsonObject

    @PATCH("meetingInvitations/{id}")
    suspend fun answer(@Path("id") id: Int, @Body answer: Map<String, @JvmSuppressWildcards Any?>): JsonObject

    /**
     * The result is a list, so a code may match no meeting.
     */
    @GET("meetings")
    suspend fun meetings(@Query("meetingCode") meetingCode: String): List<MeetingEntity>

    @POST("meetings")
    suspend fun create(@Body meeting: Map<String, @JvmSuppressWildcards Any?>): MeetingEntity

    @GET("accounts")
    suspend fun accounts(): List<AccountEntity>
}
