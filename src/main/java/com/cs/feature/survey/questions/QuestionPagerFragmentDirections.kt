/*
 * Builds the navigation from the question pager to the success screen. The companion factory wraps
 * surveyId and eventId in a private NavDirections carrying the action id. Its arguments getter
 * packs both ids into a new Bundle under the keys "surveyId" and "eventId", which the destination
 * reads by those names.
 */
package com.cs.feature.survey.questions

import android.os.Bundle
import androidx.navigation.NavDirections
import com.cs.feature.survey.R

public class QuestionPagerFragmentDirections private constructor() {
  private data class ActionSurveyQuestionFragmentToSurveySuccessFragment(
    public val surveyId: Int,
    public val eventId: Int,
  ) : NavDirections {
    public override val actionId: Int = R.id.action_surveyQuestionFragment_to_surveySuccessFragment

    public override val arguments: Bundle
      get() {
        // A new Bundle is built on each read, so callers never share one.
        val result = Bundle()
        result.putInt("surveyId", this.surveyId)
        result.putInt("eventId", this.eventId)
        return result
      }
  }

  public companion object {
    public fun actionSurveyQuestionFragmentToSurveySuccessFragment(surveyId: Int, eventId: Int): NavDirections =
        ActionSurveyQuestionFragmentToSurveySuccessFragment(surveyId, eventId)
  }
}
