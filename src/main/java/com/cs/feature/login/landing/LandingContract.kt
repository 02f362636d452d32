package com.cs.feature.login.landing

import androidx.annotation.DrawableRes
import com.cs.db.account.AccountEntity
import com.cs.feature.login.R
import com.cs.ui.UIState

object LandingContract {

    /** A landing page: its background and the guideline percent where its content starts. */
    enum class Page(@DrawableRes val background: Int, val height: Float) {
        Terms(R.drawable.landing_terms, 0.35f),
        TagsStep(R.drawable.landing_tags, 0.3f),
        TeamsUpdate(R.drawable.landing_teams, 0.5f);

        companion object {
            /** The pages an account has still to see: the terms until accepted, the tags until sent. */
            fun left(account: AccountEntity): List<Page> = listOfNotNull(
                Terms.takeUnless { account.termsAccepted },
                TagsStep.takeUnless { account.tagsSubmitted }
            )
        }
    }

    sealed class Events {
        object ToSession : Events()
        object AddTeam : Events()
    }

    /**
     * [curPage] indexes the pages shown. [editSeekingTags] and [editProvidingTags] ask the tags
     * page to open the tag editor.
     */
    data class State(
        val curPage: Int? = 0,
        val termsText: String? = null,
        val termsState: UIState? = null,
        val seekingTags: List<Int>? = null,
        val providingTags: List<Int>? = null,
        val submitState: UIState? = null,
        val editSeekingTags: Boolean? = null,
        val editProvidingTags: Boolean? = null
    )
}
