package com.cs.api

import com.cs.db.account.AccountEntity
import com.cs.db.location.LocationEntity
import com.cs.db.tag.TagEntity
import com.google.gson.JsonObject
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface CompanyService {
    /** The company with its `locations` embedded. */
    @GET("companies/{id}?_embed=locations")
    suspend fun company(@Path("id") id: Int): JsonObject

    @GET("accounts")
    suspend fun employees(@Query("companyId") companyId: Int): List<AccountEntity>

    @GET("tags")
    suspend fun tags(@Query("id") ids: List<Int>): List<TagEntity>

    /** The links of an event to the companies taking part, each with `companyId`. */
    @GET("eventCompanies")
    suspend fun eventCompanies(@Query("eventId") eventId: Int): List<JsonObject>

    @GET("companies?_embed=locations")
    suspend fun companies(@Query("id") ids: List<Int>): List<JsonObject>

    /** Companies whose fields hold [query] (every one without it), each with its `locations`. */
    @GET("companies?_embed=locations")
    suspend fun search(@Query("q") query: String?): List<JsonObject>

    @POST("companies")
    suspend fun createCompany(@Body fields: Map<String, @JvmSuppressWildcards Any?>): JsonObject

    @GET("locations")
    suspend fun locations(@Query("companyId") companyId: Int): List<LocationEntity>

    @POST("locations")
    suspend fun createLocation(@Body fields: Map<String, @JvmSuppressWildcards Any?>): LocationEntity

    @PATCH("locations/{id}")
    suspend fun updateLocation(@Path("id") id: Int, @Body fields: Map<String, @JvmSuppressWildcards Any?>): LocationEntity
}
