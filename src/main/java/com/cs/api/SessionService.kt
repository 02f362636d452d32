package com.cs.api

import com.google.gson.JsonObject
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/** Signing in (stubs/server.js): a password, a one-time link by email, or that link's token. */
interface SessionService {
    @POST("auth/login")
    suspend fun login(@Body body: Map<String, String>): AuthSession

    @POST("auth/magic-link")
    suspend fun magicLink(@Body body: Map<String, String>): JsonObject

    @POST("auth/token")
    suspend fun token(@Body body: Map<String, String>): AuthSession

    /** The terms an account accepts on the landing pages: `{ "text": ... }`. */
    @GET("terms")
    suspend fun terms(): JsonObject
}

data class AuthSession(val token: String, val accountId: Int)
