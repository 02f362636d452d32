/*
 * Reads a session screen's arguments from a Bundle: the session id, which is 0 when missing, and
 * the time format, stored as a Serializable. AgendaViewModel sends both under these keys.
 */
package com.cs.feature.event.schedule.session

import android.os.Bundle
import androidx.navigation.NavArgs
import com.cs.feature.event.schedule.ScheduleTimeFormat

public data class SessionFragmentArgs(
  public val sessionId: Int,
  public val timeFormat: ScheduleTimeFormat,
) : NavArgs {
  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): SessionFragmentArgs =
        SessionFragmentArgs(bundle.getInt("sessionId"), bundle.getSerializable("timeFormat") as ScheduleTimeFormat)
  }
}
