package com.cs.feature.match.connect

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.NavArgs
import androidx.navigation.NavDirections
import com.cs.api.tag.TagContext
import com.cs.feature.match.R

public data class MatchProfileConnectionTagsFragmentArgs(
  public val tagContext: TagContext,
) : NavArgs {
  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): MatchProfileConnectionTagsFragmentArgs =
        MatchProfileConnectionTagsFragmentArgs(bundle.getSerializable("tagContext") as TagContext)
  }
}

/** The connection sheet's page to pick [tagContext] tags on. */
private class ToTags(tagContext: TagContext) : NavDirections {
  override val actionId: Int = R.id.action_matchProfileConnectionFragment_to_matchProfileConnectionTagsFragment
  override val arguments = bundleOf("tagContext" to tagContext)
}

/** The tags page for the tags sought from the profile. */
object MatchProfileTagSeekingFragment {
  object Directions {
    fun toFragment(): NavDirections = ToTags(TagContext.SeekingTags)
  }
}

/** The tags page for the tags offered to the profile. */
object MatchProfileTagProvidingFragment {
  object Directions {
    fun toFragment(): NavDirections = ToTags(TagContext.ProvidingTags)
  }
}
