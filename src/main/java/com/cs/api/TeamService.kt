/*
 * Lists the teams an account belongs to by filtering accountTeams on accountId.
 */
package com.cs.api

import com.cs.db.account.team.AccountTeam
import retrofit2.http.GET
import retrofit2.http.Query

interface TeamService {
    @GET("accountTeams")
    suspend fun teams(@Query("accountId") accountId: Int): List<AccountTeam>
}
