/*
 * Carries the single required eventId argument and converts it to and from a Bundle or a
 * SavedStateHandle under the key "eventId". Both readers throw IllegalArgumentException when the
 * key is absent, so a missing id fails at the point of reading rather than defaulting.
 */
package com.cs.feature.event

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class EventFragmentArgs(
    val eventId: Int
) : NavArgs {
  @Suppress("CanBeVal", "DEPRECATION")
  fun toBundle(): Bundle {
    val __result = Bundle()
    __result.putInt("eventId", this.eventId)
    return __result
  }

  @Suppress("CanBeVal", "DEPRECATION")
  fun toSavedStateHandle(): SavedStateHandle {
    val __result = SavedStateHandle()
    __result["eventId"] = this.eventId
    return __result
  }

  companion object {
    @Suppress("DEPRECATION", "FunctionName")
    @JvmStatic
    fun fromBundle(bundle: Bundle): com.cs.feature.event.EventFragmentArgs {
      bundle.setClassLoader(com.cs.feature.event.EventFragmentArgs::class.java.classLoader)
      val __eventId : Int
      if (bundle.containsKey("eventId")) {
        __eventId = bundle.getInt("eventId")
      } else {
        throw IllegalArgumentException("Required argument \"eventId\" is missing and does not have an android:defaultValue")
      }
      return EventFragmentArgs(__eventId)
    }

    @Suppress("DEPRECATION", "FunctionName")
    @JvmStatic
    fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): com.cs.feature.event.EventFragmentArgs {
      // Declared nullable because a SavedStateHandle can hold null under a present key, which is
      // rejected just below.
      val __eventId : Int?
      if (savedStateHandle.contains("eventId")) {
        __eventId = savedStateHandle["eventId"]
        // A key present with a null value is refused, as an Int argument cannot be null.
        if (__eventId == null) {
          throw IllegalArgumentException("Argument \"eventId\" of type integer does not support null values")
        }
      } else {
        throw IllegalArgumentException("Required argument \"eventId\" is missing and does not have an android:defaultValue")
      }
      return EventFragmentArgs(__eventId)
    }
  }
}
