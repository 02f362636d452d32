/*
 * Holds the dashboard's three navigation actions: to an event's registration screen with the event
 * id, to the events list with an event type, and to the registrations list with no arguments. Each
 * action with arguments is a private data class built by a public factory. The outer class cannot
 * be instantiated.
 */
package com.cs.feature.dashboard.dashboard

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.cs.db.event.EventType
import com.cs.feature.dashboard.R

public class DashboardFragmentDirections private constructor() {
  private data class ActionDashboardFragmentToEventRegistrationFragment(
    public val eventId: Int,
  ) : NavDirections {
    public override val actionId: Int = R.id.action_dashboardFragment_to_eventRegistrationFragment

    public override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putInt("eventId", this.eventId)
        return result
      }
  }

  private data class ActionDashboardFragmentToEventsFragment(
    public val eventType: EventType,
  ) : NavDirections {
    public override val actionId: Int = R.id.action_dashboardFragment_to_eventsFragment

    public override val arguments: Bundle
      get() {
        val result = Bundle()
        // putSerializable compiles because EventType is Serializable. The events screen must read
        // it back under the eventType key.
        result.putSerializable("eventType", this.eventType)
        return result
      }
  }

  public companion object {
    public fun actionDashboardFragmentToEventRegistrationFragment(eventId: Int): NavDirections =
        ActionDashboardFragmentToEventRegistrationFragment(eventId)

    public fun actionDashboardFragmentToEventsFragment(eventType: EventType): NavDirections =
        ActionDashboardFragmentToEventsFragment(eventType)

    public fun actionDashboardFragmentToRegistrationsFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_dashboardFragment_to_registrationsFragment)
  }
}
