/*
 * Carries the speaker id argument; fromBundle reads it with Bundle.getInt, which gives 0 when the
 * key is absent.
 */
package com.cs.feature.event.people.speakers

import android.os.Bundle
import androidx.navigation.NavArgs

public data class SpeakerFragmentArgs(
  public val speakerId: Int,
) : NavArgs {
  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): SpeakerFragmentArgs = SpeakerFragmentArgs(bundle.getInt("speakerId"))
  }
}
