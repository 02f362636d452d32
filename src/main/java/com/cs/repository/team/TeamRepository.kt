package com.cs.repository.team

import com.cs.api.TeamService
import com.cs.data.ValueRequest
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import retrofit2.Retrofit

@Singleton
class TeamRepository @Inject constructor(retrofit: Retrofit) {
    private val service = retrofit.create(TeamService::class.java)

    /** The id of the team the app shows now; null shows the account's first team. */
    val activeTeamId = MutableStateFlow<Int?>(null)

    fun teams(accountId: Int) = ValueRequest { service.teams(accountId) }
}
