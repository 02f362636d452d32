package com.cs.data.date

import javax.inject.Qualifier
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

enum class FormatterType { Default, Short }

/** A date formatter (a DateTimeFormatter or an [OrdinalDateFormatter]) of the [value] kind. */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FUNCTION)
annotation class DateFormat(val value: FormatterType = FormatterType.Default)

/** A time DateTimeFormatter of the [value] kind. */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FUNCTION)
annotation class TimeFormat(val value: FormatterType = FormatterType.Default)

/** A date with its day as an ordinal, "March 1st". */
class OrdinalDateFormatter {
    private val month = DateTimeFormatter.ofPattern("MMMM")

    fun format(date: LocalDate): String {
        val day = date.dayOfMonth
        val suffix = if (day in 11..13) "th" else when (day % 10) {
            1 -> "st"
            2 -> "nd"
            3 -> "rd"
            else -> "th"
        }
        return "${month.format(date)} $day$suffix"
    }
}
