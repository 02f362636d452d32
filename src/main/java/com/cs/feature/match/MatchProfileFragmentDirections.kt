/*
 * Builds the navigation action from a match profile to its connection bottom sheet. The event and
 * account ids are carried in the argument bundle.
 */
package com.cs.feature.match

import androidx.core.os.bundleOf
import androidx.navigation.NavDirections

public class MatchProfileFragmentDirections private constructor() {
  public companion object {
    public fun actionMatchProfileFragmentToMatchProfileConnectionHostBottomSheet(eventId: Int, accountId: Int): NavDirections =
        object : NavDirections {
          override val actionId: Int = R.id.action_matchProfileFragment_to_matchProfileConnectionHostBottomSheet
          override val arguments = bundleOf("eventId" to eventId, "accountId" to accountId)
        }
  }
}
