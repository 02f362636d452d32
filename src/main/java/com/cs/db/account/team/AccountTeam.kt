package com.cs.db.account.team

/** A team (a brand the app shows) the account belongs to. */
data class AccountTeam(val id: Int, val team: Team) {
    data class Team(val name: String, val subdomain: String?, val brandLogoLarge: String?)
}
