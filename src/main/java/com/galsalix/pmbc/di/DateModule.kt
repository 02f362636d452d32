/*
 * Provides threetenabp formatters by qualifier: plain @DateFormat and @TimeFormat for the full
 * forms, and FormatterType.Short for the short ones. date() and ordinalDate() share @DateFormat
 * and are told apart by their return type.
 */
package com.galsalix.pmbc.di

import com.cs.data.date.DateFormat
import com.cs.data.date.FormatterType
import com.cs.data.date.OrdinalDateFormatter
import com.cs.data.date.TimeFormat
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import org.threeten.bp.format.DateTimeFormatter

/** The date and time formats the screens show: "March 1, 2024", "Mar 1", "2:30 PM", "2:30". */
@Module
@InstallIn(SingletonComponent::class)
object DateModule {

    @Provides
    @DateFormat
    fun date(): DateTimeFormatter = DateTimeFormatter.ofPattern("MMMM d, yyyy")

    @Provides
    @DateFormat(FormatterType.Short)
    fun shortDate(): DateTimeFormatter = DateTimeFormatter.ofPattern("MMM d")

    @Provides
    @TimeFormat
    fun time(): DateTimeFormatter = DateTimeFormatter.ofPattern("h:mm a")

    /**
     * Pattern h has no AM/PM marker, so 14:30 and 2:30 AM both print as 2:30.
     */
    @Provides
    @TimeFormat(FormatterType.Short)
    fun shortTime(): DateTimeFormatter = DateTimeFormatter.ofPattern("h:mm")

    @Provides
    @DateFormat
    fun ordinalDate() = OrdinalDateFormatter()
}
