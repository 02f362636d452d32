/*
 * Loads one session, using the id in its arguments, into state and turns taps on speakers, the
 * survey and the livestream into navigation requests. The event id comes from the loaded session's
 * day, so it is null until the session arrives.
 */
package com.cs.feature.event.schedule.session

import androidx.core.os.bundleOf
import androidx.lifecycle.viewModelScope
import com.cs.db.event.session.SessionWithDay
import com.cs.db.event.speaker.SpeakerEntity
import com.cs.feature.event.R
import com.cs.repository.event.session.EventSessionRepository
import com.cs.ui.CSViewModel
import com.cs.ui.UIState
import com.cs.ui.asUIState
import com.cs.ui.route.AppRouter
import com.cs.ui.route.NavRequest
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

data class SessionState(val lazyState: UIState? = null, val session: SessionWithDay? = null)

/** One session in full; its speakers, survey and livestream open their own screens. */
class SessionViewModel @AssistedInject constructor(
    @Assisted args: SessionFragmentArgs,
    repository: EventSessionRepository,
    private val appRouter: AppRouter
) : CSViewModel<SessionState, Nothing>(SessionState()) {

    init {
        repository.session(args.sessionId).get()
            .onEach { res -> updateState { it.copy(lazyState = res.asUIState(), session = res.data) } }
            .launchIn(viewModelScope)
    }

    /**
     * A getter, so each call reads the current state; it is null until a session has loaded.
     */
    private val eventId get() = currentState.session?.day?.eventId

    /**
     * Does nothing before the session, and so the event id, has loaded.
     */
    fun speakerSelected(speaker: SpeakerEntity) {
        eventId?.let { appRouter.send { speakerRoute(it, speaker.id) } }
    }

    fun toSurvey() = send(R.id.action_global_survey_graph, "surveyId" to currentState.session?.entity?.surveyId)

    fun toLiveStream() = send(R.id.action_global_liveStreamDetailFragment, "livestreamId" to currentState.session?.livestream?.id)

    /**
     * Returns without navigating when the id in arg is null. Otherwise it sends that id under
     * arg's key together with eventId: for example, toSurvey with survey 7 sends surveyId 7 and
     * the event id.
     */
    private fun send(action: Int, arg: Pair<String, Int?>) {
        val id = arg.second ?: return
        appRouter.send(NavRequest(action, bundleOf(arg.first to id, "eventId" to eventId)))
    }

    @AssistedFactory
    interface Factory {
        fun create(args: SessionFragmentArgs): SessionViewModel
    }
}
