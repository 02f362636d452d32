package com.cs.feature.survey

/**
 * One-shot survey request events.
 */
sealed class SurveyEvent {

  /** Survey submitted. */
  object Success : SurveyEvent()

  /** Survey failed to submit. */
  object Failure : SurveyEvent()

  /** Survey request cancelled. */
  object Cancel : SurveyEvent()
}
