package com.cs.feature.survey

import com.cs.api.event.survey.SurveyQuestionResponse
import com.cs.api.event.survey.SurveyResponse
import com.cs.repository.survey.SurveyRepository

/**
 * Survey form composer, used to combine individual question bindings into a form submission.
 */
class SurveyForm(
  private val eventId: Int,
  private val surveyId: Int,
  private val surveyRepo: SurveyRepository
) {

  /** Submitted answers. */
  private val answers = mutableListOf<SurveyQuestionResponse>()

  /**
   * Add an answer to the form.
   */
  fun addAnswer(questionId: Int, rating: Int?, choice: Int?, comment: String?) {
    // A question's later answer replaces its earlier one.
    answers.removeAll { it.questionId == questionId }
    answers.add(SurveyQuestionResponse(-1, questionId, rating, choice, comment))
  }

  /**
   * Submit the form. Whether or not it was successful is sent back to the caller via a boolean.
   */
  suspend fun submit(): Boolean {
    val response = SurveyResponse(
      id = -1,
      answers = answers
    )

    // A failed submit keeps the answers, so calling it again resends them.
    return surveyRepo.submit(eventId, surveyId, response).isSuccess
  }
}
