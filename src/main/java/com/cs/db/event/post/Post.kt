package com.cs.db.event.post

import com.cs.data.Diffable
import com.cs.db.account.AccountEntity

/** A post of an event's activity feed; [image] is a data URI, [account] its author. */
data class Post(
    override val id: Int,
    val eventId: Int,
    val text: String,
    val image: String?,
    val tags: List<Int>,
    val account: AccountEntity?
) : Diffable<Int>
