/*
 * Maps API session JSON to database entities: a session keeps the ids of its nested day and
 * livestream, and an agenda day gains an event id and a parsed date.
 */
package com.cs.db.event.session

import com.cs.api.event.session.SessionJson

import org.threeten.bp.LocalDate

/**
 * dayId reads day.id directly, while livestreamId becomes null when livestream is absent.
 */
fun SessionJson.toEntity(): SessionEntity = SessionEntity(
        id = id,
        name = name,
        room = room,
        description = description,
        slug = slug,
        mandatory = mandatory,
        breakout = breakout,
        full = full,
        dayId = day.id,
        parentId = parentId,
        surveyId = surveyId,
        surveyResponseId = surveyResponseId,
        startTime = startTime,
        endTime = endTime,
        time = time,
        thumbImage = thumbImage,
        smallImage = smallImage,
        mediumImage = mediumImage,
        livestreamId = livestream?.id
)

/**
 * eventId comes from the caller, not the JSON; LocalDate.parse expects ISO yyyy-MM-dd text and
 * throws DateTimeParseException otherwise.
 */
fun SessionJson.AgendaDay.toEntity(eventId: Int): DayEntity = DayEntity(
        id = id,
        eventId = eventId,
        name = name,
        date = LocalDate.parse(date)
)
