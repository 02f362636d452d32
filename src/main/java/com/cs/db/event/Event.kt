/*
 * Maps an event from its API shape to the stored EventEntity and pairs an entity with its
 * location. toEntity turns the timeFormat text into a TimeFormatType and keeps only the team and
 * add-on names. It also spreads the config flags over flat fields, fills both phone fields from
 * requiresPhoneRegistration, and takes the start and end from the date-time fields, not the
 * date-only ones.
 */
package com.cs.db.event

import com.cs.api.common.TimeFormatType
import com.cs.api.event.EventJson
import com.cs.db.location.LocationEntity

/**
 * The location travels beside the entity, which keeps only its id.
 */
data class Event(val entity: EventEntity, val location: LocationEntity?)

/** The reverse of [EventEntity.toModel]; [isRegistered] is the signed-in account's, not the event's. */
fun EventJson.toEntity(isRegistered: Boolean) = EventEntity(
    id = id,
    name = name,
    description = description,
    attendees = attendees,
    connection = connection,
    timeFormat = TimeFormatType.values().first { it.toString() == timeFormat },
    team = team.name,
    startDate = startDateTime,
    showStartTime = showStartTime,
    endDate = endDateTime,
    showEndTime = showEndTime,
    slug = slug,
    allowRegistrations = allowRegistrations,
    icon = icon,
    addOns = addOns.map { it.name },
    featuredImage = featuredImage,
    requiresPhoneRegistration = config.requiresPhoneRegistration,
    isRegistered = isRegistered,
    crowdLinkSupport = config.crowdLinkSupport,
    isFeatured = config.isFeatured,
    isPublic = config.isPublic,
    isMobileEnabled = config.isMobileEnabled,
    tapToRegisteredEnabled = config.tapToRegisteredEnabled,
    requiresPhoneNumber = config.requiresPhoneRegistration,
    formsAvailable = config.formsAvailable,
    showAgenda = config.showAgenda,
    locationId = location?.id,
    speakerCount = speakerCount,
    sponsorCount = sponsorCount,
    exhibitorCount = exhibitorCount
)
