/*
 * Runs a step-by-step survey screen. It merges the event and survey loads into state, moves a
 * question cursor with next and back, and records answers in a SurveyForm until the last step
 * submits them. The state's currentIndex is the shared cursor: next and back read it, and setStep
 * clamps it and updates the header and button labels. Cancel, Success and Failure go to the UI as
 * one-shot events.
 */
package com.cs.feature.survey

import androidx.lifecycle.viewModelScope
import com.cs.api.event.survey.SurveyJson
import com.cs.data.ValueRequest
import com.cs.db.event.Event
import com.cs.repository.event.EventRepository
import com.cs.repository.event.session.EventSessionRepository
import com.cs.repository.survey.SurveyRepository
import com.cs.ui.CSViewModel
import com.cs.ui.asUIState
import com.cs.ui.combineStates
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class SurveyViewModel @AssistedInject constructor(
    @Assisted args: SurveyGraphArgs,
    eventRepository: EventRepository,
    surveyRepository: SurveyRepository,
    private val sessionRepository: EventSessionRepository,
) : CSViewModel<SurveyState, SurveyEvent>(
    SurveyState()
) {

    /**
     * Holds answers keyed by question id across steps, so moving back and forth does not lose
     * them, and sends them all in submit.
     */
    private val form: SurveyForm = run {
        SurveyForm(
            eventId = args.eventId,
            surveyId = args.surveyId,
            surveyRepo = surveyRepository
        )
    }

    private val eventRequest: ValueRequest<Event> = eventRepository.event(args.eventId)
    private val surveyRequest = surveyRepository.getSurvey(args.eventId, args.surveyId)

    init {
        viewModelScope.launch {
            // collectLatest drops an unfinished getName call whenever either request emits again.
            // getName can suspend on the session lookup.
            combine(eventRequest.get(), surveyRequest.get(), ::Pair).collectLatest { (event, survey) ->
                val name = survey.data?.let {
                    getName(it, args.eventId, event.data?.entity?.name)
                }
                updateState { state ->
                    val index = state.currentIndex ?: 0
                    // Example: index 2 with 5 questions gives the header "3/5". Until the survey
                    // loads, total is 0 and the header reads "1/0".
                    val total = survey.data?.questions?.count() ?: 0
                    state.copy(
                        combineStates(event.asUIState(), survey.asUIState()),
                        survey.data,
                        name,
                        currentIndex = index,
                        currentQuestion = survey.data?.questions?.getOrNull(index),
                        headerText = "${index + 1}/$total"
                    )
                }
            }
        }
    }


    fun updateAnswer(
        questionId: Int,
        rating: Int? = null,
        choice: Int? = null,
        comment: String? = null,
    ) {
        form.addAnswer(questionId, rating, choice, comment)
    }

    fun next() {
        val currentIndex = currentState.currentIndex ?: 0
        val total = currentState.survey?.questions?.count() ?: 0
        // On the last question, next submits instead of advancing. With 5 questions, index 4
        // submits because 4 >= 4.
        if (currentIndex >= total - 1) {
            submit()
        } else {
            setStep(currentIndex + 1)
        }
    }

    fun back() {
        val currentIndex = currentState.currentIndex ?: 0
        // On the first question, back leaves the survey with Cancel instead of moving.
        if (currentIndex < 1) {
            sendEvent(SurveyEvent.Cancel)
        } else {
            setStep(currentIndex - 1)
        }
    }

    private fun submit() {
        viewModelScope.launch {
            // submitting stays true while form.submit() suspends and is cleared after the result
            // event is sent.
            updateState { it.copy(submitting = true) }
            val result = form.submit()
            sendEvent(if (result) SurveyEvent.Success else SurveyEvent.Failure)
            updateState { it.copy(submitting = false) }
        }
    }

    private fun setStep(nextStep: Int) {
        val maxIndex = currentState.survey?.questions?.let { it.size - 1 } ?: 0
        var stepText: String
        var currentIndex: Int
        val nextButton: Int
        val backButton: Int
        // nextStep <= 0 is checked first. With a single question (maxIndex 0), step 0 shows the
        // next and quit labels rather than done. Example: 5 questions and setStep(4) give index 4,
        // "5/5" and the done label.
        when {
            nextStep <= 0 -> {
                currentIndex = 0
                stepText = "1/${maxIndex+1}"
                nextButton = R.string.survey_next
                backButton = R.string.survey_quit
            }
            nextStep >= maxIndex -> {
                currentIndex = maxIndex
                stepText = "${maxIndex+1}/${maxIndex+1}"
                nextButton = R.string.survey_done
                backButton = R.string.survey_back
            }
            else -> {
                currentIndex = nextStep
                stepText = "${currentIndex+1}/${maxIndex+1}"
                nextButton = R.string.survey_next
                backButton = R.string.survey_back
            }
        }

        updateState { state ->
            state.copy(
                nextBtnText = nextButton,
                backBtnText = backButton,
                currentIndex = currentIndex,
                currentQuestion = state.survey?.questions?.getOrNull(currentIndex),
                headerText = stepText
            )
        }
    }

    internal suspend fun getName(
        survey: SurveyJson,
        eventId: Int,
        eventName: String?
    ): String = when {
        // An explicit survey name wins, then the session name for Session surveys, then the event
        // name. A null from any branch becomes "Unknown Survey".
        !survey.name.isNullOrEmpty() -> {
            survey.name
        }
        survey.surveyable_type == "Session" -> {
            getSessionName(eventId, survey)
        }
        else -> {
            eventName
        }
    } ?: "Unknown Survey"

    private suspend fun getSessionName(
        eventId: Int,
        survey: SurveyJson
    ): String? {
        // surveyableId is asserted non-null, so a Session survey without it throws inside the
        // state collector.
        return sessionRepository.getSession(
            eventId = eventId,
            sessionId = survey.surveyableId!!
        ).cached().entity.name
    }

    /**
     * Lets Dagger supply the repositories while the caller passes SurveyGraphArgs at creation
     * time.
     */
    @AssistedFactory
    interface Factory {
        fun create(args: SurveyGraphArgs): SurveyViewModel
    }
}
