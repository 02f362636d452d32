package com.cs.feature.survey

import com.cs.api.event.survey.SurveyJson
import com.cs.api.event.survey.SurveyQuestionJson
import com.cs.ui.UIState

/**
 * State for the survey screen.
 */
data class SurveyState(
  val uiState: UIState = UIState.None,

  val survey: SurveyJson? = null,
  val surveyName: String? = null,
  val submitting: Boolean = false,

  val currentIndex: Int? = null,
  val currentQuestion: SurveyQuestionJson? = null,
  val headerText: String? = null,
  @androidx.annotation.StringRes
  val nextBtnText: Int? = null,
  @androidx.annotation.StringRes
  val backBtnText: Int? = null
)
