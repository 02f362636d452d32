/*
 * Loads one survey from the event's survey list. Answers are posted tagged with the event, the
 * survey and the signed-in account id.
 */
package com.cs.repository.survey

import com.cs.api.SurveyService
import com.cs.api.event.survey.SurveyResponse
import com.cs.data.SessionStore
import com.cs.data.ValueRequest
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.Retrofit

@Singleton
class SurveyRepository @Inject constructor(retrofit: Retrofit, private val session: SessionStore) {
    private val service = retrofit.create(SurveyService::class.java)

    /**
     * When the service returns no survey, first throws NoSuchElementException inside the request.
     */
    fun getSurvey(eventId: Int, surveyId: Int) = ValueRequest { service.surveys(eventId, surveyId).first() }

    /** Stores the signed-in account's answers; the backend gives the response its id. */
    suspend fun submit(eventId: Int, surveyId: Int, response: SurveyResponse) = runCatching {
        // A failed post comes back as a failure Result instead of throwing.
        service.submit(
            mapOf(
                "eventId" to eventId,
                "surveyId" to surveyId,
                "accountId" to session.accountId.value,
                "answers" to response.answers
            )
        )
    }
}
