/*
 * Binds sessions to rows using a time format kept in a one-element array. The bind lambda passed
 * to the superclass reads that array, and setTimeFormat writes into it. Replacing the element
 * therefore changes what the captured lambda formats.
 */
package com.cs.feature.event.schedule.agenda

import android.content.Context
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.cs.db.event.session.SessionWithDay
import com.cs.feature.event.databinding.ItemSessionBinding
import com.cs.feature.event.schedule.ScheduleTimeFormat
import com.cs.ui.recyclerview.adapter.SimpleListAdapter
import kotlinx.coroutines.flow.map

/** A day's sessions: start, end and name, marked when one has a livestream; a tap is an action. */
class AgendaAdapter private constructor(private val format: Array<ScheduleTimeFormat>) :
    SimpleListAdapter<SessionWithDay, ItemSessionBinding>(ItemSessionBinding::inflate, { binding, session ->
        with(binding) {
            // Both times use the current format, so one setTimeFormat call changes the start and
            // end of every row.
            sessionStartTime.text = format[0].value.format(session.entity.startTime)
            sessionEndTime.text = format[0].value.format(session.entity.endTime)
            sessionName.text = session.entity.name
            // The marker shows whenever the session has a livestream.
            sessionActivity.isVisible = session.livestream != null
        }
    }) {

    // Every adapter made through this constructor starts in twelve-hour format.
    @Suppress("UNUSED_PARAMETER")
    constructor(fragment: Fragment, context: Context) : this(arrayOf(ScheduleTimeFormat.TwelveHour))

    // Each row click is reduced to its session.
    val actions = clicks.map { it.item }

    fun setTimeFormat(format: ScheduleTimeFormat) {
        this.format[0] = format
        // Every row's text depends on the format, so all rows are rebound.
        notifyDataSetChanged()
    }
}
