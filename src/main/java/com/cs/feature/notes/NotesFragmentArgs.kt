/*
 * Carries the one required integer eventId into the notes screen and converts it to and from a
 * Bundle or a SavedStateHandle under the key "eventId". The to-methods write that key, and the
 * companion from-methods read it back. Both sides must use the same key, because a missing key
 * makes the from-methods throw IllegalArgumentException.
 */
package com.cs.feature.notes

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

public data class NotesFragmentArgs(
  public val eventId: Int,
) : NavArgs {
  public fun toBundle(): Bundle {
    val result = Bundle()
    result.putInt("eventId", this.eventId)
    return result
  }

  public fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    result.set("eventId", this.eventId)
    return result
  }

  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): NotesFragmentArgs {
      bundle.setClassLoader(NotesFragmentArgs::class.java.classLoader)
      val __eventId : Int
      if (bundle.containsKey("eventId")) {
        __eventId = bundle.getInt("eventId")
      } else {
        throw IllegalArgumentException("Required argument \"eventId\" is missing and does not have an android:defaultValue")
      }
      return NotesFragmentArgs(__eventId)
    }

    @JvmStatic
    public fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): NotesFragmentArgs {
      val __eventId : Int?
      if (savedStateHandle.contains("eventId")) {
        __eventId = savedStateHandle["eventId"]
        // A key that is present but holds null is rejected on its own check, since eventId is a
        // non-null Int.
        if (__eventId == null) {
          throw IllegalArgumentException("Argument \"eventId\" of type integer does not support null values")
        }
      } else {
        throw IllegalArgumentException("Required argument \"eventId\" is missing and does not have an android:defaultValue")
      }
      return NotesFragmentArgs(__eventId)
    }
  }
}
