package com.cs.db.event.session

import com.cs.api.event.session.SessionJson
import com.cs.db.event.speaker.SpeakerEntity

/** A session with its day; the speakers and breakout sessions are left empty where no call loads them. */
data class SessionWithDay(
    val entity: SessionEntity,
    val day: DayEntity,
    val speakers: List<SpeakerEntity> = emptyList(),
    val breakoutSessions: List<SessionEntity> = emptyList(),
    val livestream: SessionJson.Livestream? = null
)
