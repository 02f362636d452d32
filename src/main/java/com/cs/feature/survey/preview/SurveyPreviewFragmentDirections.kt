/*
 * Builds the navigation from the survey preview to the question screen. The companion factory
 * wraps surveyId and eventId in a private NavDirections carrying the action id. Its arguments
 * getter packs both ids into a new Bundle under the keys "surveyId" and "eventId", so the
 * destination must read them back under the same names.
 */
package com.cs.feature.survey.preview

import android.os.Bundle
import androidx.navigation.NavDirections
import com.cs.feature.survey.R

public class SurveyPreviewFragmentDirections private constructor() {
  private data class ActionSurveyPreviewFragmentToSurveyQuestionFragment(
    public val surveyId: Int,
    public val eventId: Int,
  ) : NavDirections {
    public override val actionId: Int = R.id.action_surveyPreviewFragment_to_surveyQuestionFragment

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
    public fun actionSurveyPreviewFragmentToSurveyQuestionFragment(surveyId: Int, eventId: Int): NavDirections =
        ActionSurveyPreviewFragmentToSurveyQuestionFragment(surveyId, eventId)
  }
}
