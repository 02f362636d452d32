package com.cs.repository.meeting

import com.cs.api.MeetingService
import com.cs.data.SessionStore
import com.cs.data.ValueRequest
import com.cs.db.event.meeting.MeetingType
import com.cs.db.event.meeting.invitation.RegistrationState
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import retrofit2.Retrofit

/** The signed-in account's meetings: the invitations it has, their answers, and the meetings it sets up. */
@Singleton
class MeetingRepository @Inject constructor(retrofit: Retrofit, private val session: SessionStore) {
    private val service = retrofit.create(MeetingService::class.java)

    /** The account's invitations at the event, each with its meeting. */
    fun invitations(eventId: Int) = ValueRequest { service.invitations(eventId, session.accountId.value) }

    fun invitation(invitationId: Int) = ValueRequest { service.invitation(invitationId) }

    suspend fun answer(invitationId: Int, answer: RegistrationState, reason: String? = null) = runCatching {
        service.answer(invitationId, mapOf("pendingInviteResponse" to answer, "reason" to reason))
        Unit
    }

    suspend fun meeting(meetingCode: String) = service.meetings(meetingCode).first()

    /** Everyone but the signed-in account. */
    fun accounts() = ValueRequest { service.accounts().filter { it.id != session.accountId.value } }

    /**
     * Sets up a meeting held as a video call, with the account as its organiser (accepted) and an
     * invitation to each of [invitees].
     */
    suspend fun create(
        eventId: Int, name: String, description: String, location: String, day: LocalDate, start: LocalTime,
        end: LocalTime, invitees: List<Int>, providingTags: List<Int>, seekingTags: List<Int>
    ) = runCatching {
        val me = session.accountId.value
        val meeting = service.create(
            mapOf(
                "eventId" to eventId, "accountId" to me, "meetingType" to MeetingType.Meeting, "name" to name,
                "description" to description, "location" to location, "day" to day.toString(),
                "startTime" to start.toString(), "endTime" to end.toString(), "meetingCode" to UUID.randomUUID().toString(),
                "providingTags" to providingTags, "seekingTags" to seekingTags
            )
        )
        (invitees.map { it to RegistrationState.Pending } + (me to RegistrationState.Accepted)).forEach { (id, state) ->
            service.invite(mapOf("eventId" to eventId, "meetingId" to meeting.id, "accountId" to id, "pendingInviteResponse" to state))
        }
        meeting
    }
}
