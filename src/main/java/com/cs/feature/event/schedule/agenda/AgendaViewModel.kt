/*
 * Builds the agenda screen's state from the event's sessions and the chosen day, and turns taps
 * into navigation requests. In init, one flow copies the event's time format into state. A second
 * flow combines the sessions with the selected day; each time either emits, it recomputes the day
 * list, the session under way and that day's past and upcoming sessions. The selected day starts
 * from the saved-state handle and only selectDay changes it. The navigation methods read
 * currentState, so they act on the last computed state.
 */
package com.cs.feature.event.schedule.agenda

import androidx.core.os.bundleOf
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.cs.api.event.livestream.LiveStreamableType
import com.cs.db.event.session.DayEntity
import com.cs.db.event.session.SessionWithDay
import com.cs.feature.event.R
import com.cs.feature.event.schedule.ScheduleTimeFormat
import com.cs.repository.event.EventRepository
import com.cs.repository.event.session.EventSessionRepository
import com.cs.ui.CSViewModel
import com.cs.ui.UIState
import com.cs.ui.asUIState
import com.cs.ui.route.AppRouter
import com.cs.ui.route.NavRequest
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime

/** The selected day's sessions: those over, and those still to come. */
data class ScheduledSessions(val pastSessions: List<SessionWithDay>, val upcomingSessions: List<SessionWithDay>)

/**
 * Every field is null until a flow in init first emits: timeFormat comes from the event flow, and
 * all the others from the sessions-and-day combine.
 */
data class AgendaState(
    val lazyState: UIState? = null,
    val isShowingLivestreamButton: Boolean? = null,
    val timeFormat: ScheduleTimeFormat? = null,
    val days: List<DayEntity>? = null,
    val selectedDay: LocalDate? = null,
    val activeDay: LocalDate? = null,
    val activeSession: SessionWithDay? = null,
    val scheduledSessions: ScheduledSessions? = null
)

/** The event's agenda by day, with the session under way now. */
class AgendaViewModel @AssistedInject constructor(
    @Assisted private val eventId: Int,
    @Assisted handle: SavedStateHandle,
    eventRepository: EventRepository,
    sessionRepository: EventSessionRepository,
    private val appRouter: AppRouter
) : CSViewModel<AgendaState, Nothing>(AgendaState()) {

    private val sessions = sessionRepository.sessions(eventId)
    /**
     * Starts from the saved-state handle's selectedDay. Null means nothing is picked, so the
     * combine falls back to the active day or the earliest day.
     */
    private val selectedDay = MutableStateFlow<LocalDate?>(handle["selectedDay"])

    init {
        // mapNotNull drops emissions that have no event entity or time format, so timeFormat keeps
        // its last value.
        eventRepository.event(eventId).get().mapNotNull { it.data?.entity?.timeFormat }
            .onEach { format -> updateState { it.copy(timeFormat = ScheduleTimeFormat.of(format)) } }
            .launchIn(viewModelScope)
        // The clock is read only inside this block, so the active session and the past/upcoming
        // split change only when the sessions or the selected day emit.
        combine(sessions.get(), selectedDay) { res, picked ->
            val all = res.data.orEmpty()
            val now = LocalTime.now()
            val today = LocalDate.now()
            // The end time is exclusive: at 11:00 a session from 10:00 to 11:00 is no longer
            // active, but one from 11:00 to 12:00 is. If sessions overlap, the first match in the
            // list wins.
            val active = all.firstOrNull { it.day.date == today && it.entity.startTime <= now && now < it.entity.endTime }
            // One entry per date, earliest first; distinctBy keeps the first DayEntity seen for
            // each date.
            val days = all.map { it.day }.distinctBy { it.date }.sortedBy { it.date }
            // Falls back from the picked day to the active session's date, then to the earliest
            // day. It is null when there are no sessions.
            val day = picked ?: active?.day?.date ?: days.firstOrNull()?.date
            // The active session is left out of both lists. A session is past if its day is before
            // today, or if it is today and has ended by now: at 14:00, a session ending at 14:00
            // is past. Sessions on later days are upcoming.
            val (past, upcoming) = all.filter { it.day.date == day && it != active }
                .partition { it.day.date < today || it.day.date == today && it.entity.endTime <= now }
            updateState {
                // The livestream button shows only when no active session has its own livestream
                // and at least one session has one.
                it.copy(
                    lazyState = res.asUIState(noDataError = UIState.Error(R.string.agenda_empty)),
                    isShowingLivestreamButton = active?.livestream == null && all.any { s -> s.livestream != null },
                    days = days,
                    selectedDay = day,
                    activeDay = active?.day?.date,
                    activeSession = active,
                    scheduledSessions = ScheduledSessions(past, upcoming)
                )
            }
        }.launchIn(viewModelScope)
    }

    fun refresh() {
        viewModelScope.launch { sessions.refresh() }
    }

    fun selectDay(day: LocalDate) {
        selectedDay.value = day
    }

    /**
     * The time format falls back to TwelveHour when the event's format hasn't arrived yet.
     */
    fun sessionSelected(item: SessionWithDay) = appRouter.send(
        NavRequest(
            R.id.action_eventFragment_to_sessionFragment,
            bundleOf("sessionId" to item.entity.id, "timeFormat" to (currentState.timeFormat ?: ScheduleTimeFormat.TwelveHour))
        )
    )

    fun activeSessionSelected() {
        currentState.activeSession?.let(::sessionSelected)
    }

    /**
     * Returns without navigating when there is no active session or the session has no survey.
     */
    fun toSurvey() {
        val surveyId = currentState.activeSession?.entity?.surveyId ?: return
        appRouter.send(NavRequest(R.id.action_global_survey_graph, bundleOf("surveyId" to surveyId, "eventId" to eventId)))
    }

    /** The session under way's livestream, else the list of the event's session livestreams. */
    fun toLivestream() {
        val livestream = currentState.activeSession?.livestream
        appRouter.send(
            if (livestream == null) appRouter.livestreamListRoute(eventId, LiveStreamableType.Session)
            else NavRequest(R.id.action_global_liveStreamDetailFragment, bundleOf("eventId" to eventId, "livestreamId" to livestream.id))
        )
    }

    @AssistedFactory
    interface Factory {
        operator fun invoke(eventId: Int, handle: SavedStateHandle): AgendaViewModel
    }
}
