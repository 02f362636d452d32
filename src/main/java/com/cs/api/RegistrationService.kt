/*
 * Lists an account's registrations and reads or creates one as raw JSON for the caller to map. It
 * also fetches a location by id.
 */
package com.cs.api

import com.cs.db.location.LocationEntity
import com.google.gson.JsonObject
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** Registrations as the backend keeps them: a RegistrationJson with its `priceTiers` and `sessions`. */
interface RegistrationService {
    @GET("registrations")
    suspend fun registrations(@Query("accountId") accountId: Int): List<JsonObject>

    @GET("registrations/{id}")
    suspend fun registration(@Path("id") id: Int): JsonObject

    /**
     * The body is a prebuilt JsonObject, which Gson writes as it is.
     */
    @POST("registrations")
    suspend fun register(@Body registration: JsonObject): JsonObject

    @GET("locations/{id}")
    suspend fun location(@Path("id") id: Int): LocationEntity
}
