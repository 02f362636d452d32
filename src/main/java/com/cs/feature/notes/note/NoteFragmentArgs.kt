/*
 * Reads the note editor's navigation arguments from a Bundle. A missing eventId makes fromBundle
 * throw IllegalArgumentException, while a missing noteId falls back to -1, which NoteViewModel
 * treats as a new note.
 */
package com.cs.feature.notes.note

import android.os.Bundle
import androidx.navigation.NavArgs

public data class NoteFragmentArgs(
  public val eventId: Int,
  public val noteId: Int = -1,
) : NavArgs {
  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): NoteFragmentArgs {
      bundle.setClassLoader(NoteFragmentArgs::class.java.classLoader)
      if (!bundle.containsKey("eventId")) {
        throw IllegalArgumentException("Required argument \"eventId\" is missing and does not have an android:defaultValue")
      }
      return NoteFragmentArgs(bundle.getInt("eventId"), bundle.getInt("noteId", -1))
    }
  }
}
