/*
 * Fetches, creates and patches backend accounts, each call decoding the account the server
 * returns.
 */
package com.cs.api

import com.cs.db.account.AccountEntity
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path

interface AccountService {
    @GET("accounts/{id}")
    suspend fun account(@Path("id") id: Int): AccountEntity

    /**
     * JvmSuppressWildcards keeps the map's value type free of a wildcard, which Retrofit rejects
     * in a body type.
     */
    @POST("accounts")
    suspend fun create(@Body fields: Map<String, @JvmSuppressWildcards Any?>): AccountEntity

    @PATCH("accounts/{id}")
    suspend fun update(@Path("id") id: Int, @Body fields: Map<String, @JvmSuppressWildcards Any?>): AccountEntity
}
