/*
 * An event as the backend sends it, decoded by Gson, with its dates arriving as ISO text through
 * ApiModule's adapters; toEntity flattens it into an EventEntity.
 */
package com.cs.api.event

import com.cs.db.location.LocationEntity
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime

/**
 * timeFormat stays raw text until toEntity matches it to a TimeFormatType and throws if nothing
 * matches. location is null unless the call expanded it.
 */
data class EventJson(
    val id: Int,
    val name: String,
    val description: String,
    val attendees: Int,
    val connection: Int,
    val timeFormat: String,
    val team: Team,
    val startDate: LocalDate,
    val startDateTime: LocalDateTime,
    val showStartTime: Boolean,
    val endDate: LocalDate?,
    val endDateTime: LocalDateTime?,
    val showEndTime: Boolean,
    val allowRegistrations: Boolean,
    val icon: String,
    val slug: String?,
    val addOns: List<Addon>,
    val featuredImage: String,
    val config: Config,
    val location: LocationEntity?,
    val speakerCount: Int,
    val sponsorCount: Int,
    val exhibitorCount: Int
) {
    data class Team(val name: String)

    data class Addon(val name: String)

    data class Config(
        val crowdLinkSupport: Boolean,
        val isFeatured: Boolean,
        val isPublic: Boolean,
        val isMobileEnabled: Boolean,
        val tapToRegisteredEnabled: Boolean,
        val requiresPhoneRegistration: Boolean,
        val formsAvailable: Boolean,
        val showAgenda: Boolean
    )
}
