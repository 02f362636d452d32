/*
 * Builds the navigation action from the notes list to the single-note screen and packs eventId and
 * noteId into a new arguments Bundle on each read.
 */
package com.cs.feature.notes

import android.os.Bundle
import androidx.navigation.NavDirections

public class NotesFragmentDirections private constructor() {
  private data class ActionNotesFragmentToNoteFragment(
    public val eventId: Int,
    public val noteId: Int = -1,
  ) : NavDirections {
    public override val actionId: Int = R.id.action_notesFragment_to_noteFragment

    public override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putInt("eventId", this.eventId)
        result.putInt("noteId", this.noteId)
        return result
      }
  }

  public companion object {
    /**
     * When noteId is left out it is -1, so actionNotesFragmentToNoteFragment(5) gives noteId -1.
     */
    public fun actionNotesFragmentToNoteFragment(eventId: Int, noteId: Int = -1): NavDirections =
        ActionNotesFragmentToNoteFragment(eventId, noteId)
  }
}
