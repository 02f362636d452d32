package com.cs.db.event.matches

import com.cs.data.Diffable
import com.cs.db.account.Account

/** Where a connection request stands. */
enum class RequestStatus { Pending, Accepted, Ignored }

/** A connection request at an event, from [accountId] to [receiverId]. */
data class MatchEntity(
    val id: Int,
    val eventId: Int,
    val accountId: Int,
    val receiverId: Int,
    val message: String?,
    val tags: List<Int>,
    val status: RequestStatus,
    val hash: String
)

/** A request with its sender, the matcher. */
data class Match(val entity: MatchEntity, val matcher: Account?) : Diffable<Int> {
    override val id: Int get() = entity.id
    val tags: List<Int> get() = entity.tags
}
