/*
 * Reads the events screen's navigation argument back out of its Bundle; the event type is required
 * and has no fallback value.
 */
package com.cs.feature.dashboard.events

import android.os.Bundle
import androidx.navigation.NavArgs
import com.cs.db.event.EventType

public data class EventsFragmentArgs(
  public val eventType: EventType,
) : NavArgs {
  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): EventsFragmentArgs {
      bundle.setClassLoader(EventsFragmentArgs::class.java.classLoader)
      // Throws when the key is absent or holds null, so every caller must put the type under
      // exactly the key eventType.
      val __eventType = bundle.getSerializable("eventType") as EventType?
        ?: throw IllegalArgumentException("Required argument \"eventType\" is missing and does not have an android:defaultValue")
      return EventsFragmentArgs(__eventType)
    }
  }
}
