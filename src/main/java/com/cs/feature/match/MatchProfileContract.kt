package com.cs.feature.match

import com.cs.api.matches.MatchStatus
import com.cs.db.account.AccountEntity
import com.cs.db.tag.TagEntity

interface MatchProfileContract {

    /**
     * The profile shown and its LazyLayout state, its company and colleagues, how the signed-in
     * account stands with it (none for one's own), and the connection request being written:
     * [seeking] are the profile's tags one may seek from it, [providing] those it seeks.
     */
    data class State(
        val profile: AccountEntity? = null,
        val accountState: Int? = null,
        val companyID: Int? = null,
        val companyName: String? = null,
        val company: Pair<List<AccountEntity>, String>? = null,
        val matchStatus: MatchStatus? = null,
        val editForm: EditForm? = null,
        val seeking: List<TagEntity>? = null,
        val providing: List<TagEntity>? = null,
        val isTagSeekingRequired: Boolean = false
    ) {
        val seekingCount get() = editForm?.seekingTags.orEmpty().size
        val providingCount get() = editForm?.providingTags.orEmpty().size
    }

    data class EditForm(
        val account: AccountEntity,
        val message: String? = "",
        val seekingTags: List<TagEntity>? = null,
        val providingTags: List<TagEntity>? = null
    )

    sealed class Event {
        object DisplaySuccessDialog : Event()
        object ClearForm : Event()
        object SubmitForm : Event()
    }
}
