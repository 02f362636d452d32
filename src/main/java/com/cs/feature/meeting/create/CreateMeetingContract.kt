package com.cs.feature.meeting.create

import android.content.Context
import android.widget.EditText
import androidx.annotation.StringRes
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime

object CreateMeetingContract {
    sealed class Event {
        /** The meeting is made. */
        object Dismiss : Event()
    }

    data class Form(
        val name: String,
        val description: String,
        val location: String,
        val day: LocalDate,
        val startTime: LocalTime,
        val endTime: LocalTime
    )

    data class SubmitError(@StringRes val text: Int) {
        fun getString(context: Context) = context.getString(text)
    }
}

/** The form, once every part of it has a value, and again on each change. */
fun combineToForm(
    name: Flow<String>,
    description: Flow<String>,
    location: Flow<String>,
    day: Flow<LocalDate>,
    start: Flow<LocalTime>,
    end: Flow<LocalTime>
): Flow<CreateMeetingContract.Form> = combine(name, description, location, day, start, end) { values ->
    CreateMeetingContract.Form(
        values[0] as String, values[1] as String, values[2] as String,
        values[3] as LocalDate, values[4] as LocalTime, values[5] as LocalTime
    )
}

/** Sets the text unless the field already shows it, so its cursor stays where it is. */
fun EditText.setDistinctText(text: String) {
    if (this.text.toString() != text) setText(text)
}
