/*
 * Holds the notes screen's load status and its notes list, which starts empty.
 */
package com.cs.feature.notes

import com.cs.db.notes.NoteEntity
import com.cs.ui.UIState

data class NotesState(
    val uiState: UIState = UIState.None,
    val notes: List<NoteEntity> = emptyList()
)
