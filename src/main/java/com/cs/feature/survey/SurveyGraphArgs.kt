/*
 * Carries the survey and event ids as navigation arguments, converting them to and from a Bundle
 * or a SavedStateHandle under the keys "surveyId" and "eventId". The to- methods write both keys,
 * and the from- methods read them back, throwing IllegalArgumentException when either key is
 * absent. Since neither id has a default, callers must supply both before navigating.
 */
package com.cs.feature.survey

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import kotlin.jvm.JvmStatic

/**
 * Survey nav-graph arg wrapper.
 */
data class SurveyGraphArgs(
  val surveyId: Int,
  val eventId: Int
) : NavArgs {

  fun toBundle(): Bundle {
    val result = Bundle()
    result.putInt("surveyId", this.surveyId)
    result.putInt("eventId", this.eventId)
    return result
  }

  fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    result["surveyId"] = this.surveyId
    result["eventId"] = this.eventId
    return result
  }

  companion object {

    /**
     * Extracting SurveyGraphArgs from a Bundle.
     */
    @JvmStatic
    fun fromBundle(bundle: Bundle): SurveyGraphArgs {
      bundle.classLoader = SurveyGraphArgs::class.java.classLoader

      val surveyId: Int
      // The containsKey check is needed because getInt returns 0 for a missing key, which would
      // look the same as a real id of 0.
      if (bundle.containsKey("surveyId")) {
        surveyId = bundle.getInt("surveyId")
      } else {
        throw IllegalArgumentException("Required argument \"surveyId\" is missing and does not have an android:defaultValue")
      }

      val eventId: Int
      if (bundle.containsKey("eventId")) {
        eventId = bundle.getInt("eventId")
      } else {
        throw IllegalArgumentException("Required argument \"eventId\" is missing and does not have an android:defaultValue")
      }

      return SurveyGraphArgs(
        surveyId = surveyId,
        eventId = eventId
      )
    }

    @JvmStatic
    fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): SurveyGraphArgs {
      val surveyId: Int?
      if (savedStateHandle.contains("surveyId")) {
        surveyId = savedStateHandle["surveyId"]
        if (surveyId == null) {
          throw IllegalArgumentException("Argument \"surveyId\" of type integer does not support null values")
        }
      } else {
        throw IllegalArgumentException("Required argument \"surveyId\" is missing and does not have an android:defaultValue")
      }

      val eventId: Int?
      if (savedStateHandle.contains("eventId")) {
        eventId = savedStateHandle["eventId"]
        if (eventId == null) {
          throw IllegalArgumentException("Argument \"eventId\" of type integer does not support null values")
        }
      } else {
        throw IllegalArgumentException("Required argument \"eventId\" is missing and does not have an android:defaultValue")
      }

      return SurveyGraphArgs(
        surveyId = surveyId,
        eventId = eventId
      )
    }
  }
}
