/*
 * Builds the navigation to the booth sheet as an anonymous NavDirections. It carries eventId and
 * exhibitorId under the keys that ExhibitorBoothBottomSheetFragment reads.
 */
package com.cs.feature.exhibitor

import androidx.core.os.bundleOf
import androidx.navigation.NavDirections

public class ExhibitorFragmentDirections private constructor() {
  public companion object {
    public fun actionExhibitorFragmentToExhibitorBoothBottomSheetFragment(eventId: Int, exhibitorId: Int): NavDirections =
        object : NavDirections {
          override val actionId: Int = R.id.action_exhibitorFragment_to_exhibitorBoothBottomSheetFragment
          override val arguments = bundleOf("eventId" to eventId, "exhibitorId" to exhibitorId)
        }
  }
}
