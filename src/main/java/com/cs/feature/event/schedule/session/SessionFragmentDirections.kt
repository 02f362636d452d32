/*
 * Builds the navigation request that opens another session screen on top of this one. It passes
 * the session id and time format under the keys that SessionFragmentArgs reads.
 */
package com.cs.feature.event.schedule.session

import androidx.core.os.bundleOf
import androidx.navigation.NavDirections
import com.cs.feature.event.R
import com.cs.feature.event.schedule.ScheduleTimeFormat
import com.cs.ui.route.NavRequest

public class SessionFragmentDirections private constructor() {
  public companion object {
    public fun actionSessionFragmentSelf(sessionId: Int, timeFormat: ScheduleTimeFormat): NavDirections =
        NavRequest(R.id.action_sessionFragment_self, bundleOf("sessionId" to sessionId, "timeFormat" to timeFormat))
  }
}
