/*
 * Holds one stored event as an immutable value and turns it into the API's EventJson form. toModel
 * splits each timestamp into a date plus the full date-time, wraps team and add-on strings in
 * EventJson's nested types, and gathers the feature flags into one Config.
 */
package com.cs.db.event

import com.cs.api.common.TimeFormatType
import com.cs.api.event.EventJson
import org.threeten.bp.LocalDateTime

/**
 * As a data class, equals, hashCode and copy cover every constructor field, including the add-on
 * list.
 */
data class EventEntity(
    val id: Int,
    val name: String,
    val description: String,
    val attendees: Int,
    val connection: Int,
    val timeFormat: TimeFormatType,
    val team: String,
    val startDate: LocalDateTime,
    val showStartTime: Boolean,
    val endDate: LocalDateTime?,
    val showEndTime: Boolean,
    val slug: String?,
    val allowRegistrations: Boolean,
    val icon: String,
    val addOns: List<String>,
    val featuredImage: String,
    val requiresPhoneRegistration: Boolean,
    val isRegistered: Boolean,
    val crowdLinkSupport: Boolean,
    val isFeatured: Boolean,
    val isPublic: Boolean,
    val isMobileEnabled: Boolean,
    val tapToRegisteredEnabled: Boolean,
    val requiresPhoneNumber: Boolean,
    val formsAvailable: Boolean,
    val showAgenda: Boolean,
    val locationId: Int?,
    val speakerCount: Int,
    val sponsorCount: Int,
    val exhibitorCount: Int,
){
    /**
     * Builds a new EventJson on each call and leaves this entity unchanged.
     */
    fun toModel(): EventJson {
        // Arguments are positional, so their order must match EventJson's constructor; swapping
        // two Boolean or Int slots still compiles but silently exchanges values. A null endDate
        // yields null for both end fields.
        return EventJson(
            id,
           name,
            description,
            attendees,
            connection,
            timeFormat.toString(),
            EventJson.Team(team),
            startDate.toLocalDate(),
            startDate,
            showStartTime,
            endDate?.toLocalDate(),
            endDate,
            showEndTime,
            allowRegistrations,
            icon,
            slug,
            addOns.map { EventJson.Addon(it) },
            featuredImage,
            EventJson.Config(
              crowdLinkSupport,
              isFeatured,
              isPublic,
              isMobileEnabled,
              tapToRegisteredEnabled,
              requiresPhoneRegistration,
              formsAvailable,
              showAgenda
            ),
            null,
            speakerCount,
            sponsorCount,
            exhibitorCount
        )
    }
}
