/*
 * A horizontal RecyclerView with an inline adapter that reads the days and selected fields
 * directly. setDateRange and setSelectedDay replace those fields and rebind every item. A tap on a
 * day is emitted on a shared flow, which the owner collects as dateSelections and can answer by
 * calling setSelectedDay.
 */
package com.cs.feature.event.schedule.agenda

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.SortedSet
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

/** The event's days in a row; the selected one in bold, a tapped one reaching [dateSelections]. */
class AgendaDaysView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    /**
     * With one slot of extra buffer, tryEmit can hand a tap to a slow collector without
     * suspending. If the slot is full, tryEmit returns false and that tap is dropped; with no
     * collector, taps are discarded.
     */
    private val selections = MutableSharedFlow<LocalDate>(extraBufferCapacity = 1)
    val dateSelections: Flow<LocalDate> = selections

    /**
     * A date renders as the short weekday and day of month, for example "Mon 3".
     */
    private val format = DateTimeFormatter.ofPattern("EEE d")
    /**
     * The days list comes from a SortedSet, so it stays ascending with no duplicates.
     */
    private var days = listOf<LocalDate>()
    /**
     * The selected day stays null until setSelectedDay, and until then no day is bold.
     */
    private var selected: LocalDate? = null

    init {
        layoutManager = LinearLayoutManager(context, HORIZONTAL, false)
        adapter = object : Adapter<ViewHolder>() {
            override fun getItemCount() = days.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : ViewHolder(
                TextView(context).apply { setPadding(32, 24, 32, 24) }
            ) {}

            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                val day = days[position]
                (holder.itemView as TextView).apply {
                    text = format.format(day)
                    // The selection is matched with equals, so only the date that equals selected
                    // is bold.
                    setTypeface(null, if (day == selected) Typeface.BOLD else Typeface.NORMAL)
                    // The listener is set again on every bind, so a recycled view emits the day
                    // now at its position.
                    setOnClickListener { selections.tryEmit(day) }
                }
            }
        }
    }

    /**
     * The range replaces the whole list; a selected day outside it is kept but matches no item.
     */
    fun setDateRange(range: SortedSet<LocalDate>) {
        days = range.toList()
        adapter?.notifyDataSetChanged()
    }

    fun setSelectedDay(day: LocalDate) {
        selected = day
        // Every item is rebound so the old bold day turns normal and the new one turns bold.
        adapter?.notifyDataSetChanged()
    }
}
