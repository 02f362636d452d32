/*
 * Builds the navigation step from the events list to event registration, carrying the chosen
 * event's id.
 */
package com.cs.feature.dashboard.events

import android.os.Bundle
import androidx.navigation.NavDirections
import com.cs.feature.dashboard.R

public class EventsFragmentDirections private constructor() {
  private data class ActionEventsFragmentToEventRegistrationFragment(
    public val eventId: Int,
  ) : NavDirections {
    public override val actionId: Int = R.id.action_eventsFragment_to_eventRegistrationFragment

    public override val arguments: Bundle
      get() {
        // A new Bundle is built on each read; the key eventId must match the one the registration
        // screen's arguments read.
        val result = Bundle()
        result.putInt("eventId", this.eventId)
        return result
      }
  }

  public companion object {
    public fun actionEventsFragmentToEventRegistrationFragment(eventId: Int): NavDirections =
        ActionEventsFragmentToEventRegistrationFragment(eventId)
  }
}
