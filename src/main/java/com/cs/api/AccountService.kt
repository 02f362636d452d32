package com.cs.api

import com.cs.db.account.AccountEntity
import retrofit2.http.GET
import retrofit2.http.Path

interface AccountService {
    @GET("accounts/{id}")
    suspend fun account(@Path("id") id: Int): AccountEntity
}
