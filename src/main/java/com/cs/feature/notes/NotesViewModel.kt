/*
 * Loads one event's notes and copies each repository response into NotesState. The assisted
 * factory supplies eventId, and collection runs in viewModelScope until the view model is cleared.
 */
package com.cs.feature.notes

import androidx.lifecycle.viewModelScope
import com.cs.repository.notes.NoteRepository
import com.cs.ui.CSViewModel
import com.cs.ui.asUIState
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class NotesViewModel @AssistedInject constructor(
    @Assisted eventId: Int,
    notesRepo: NoteRepository
) : CSViewModel<NotesState, Unit>(NotesState()) {
    init {
        notesRepo.getNotes(eventId).get()
            .onEach { response ->
                updateState {
                    // A response without data empties the list instead of keeping the earlier
                    // notes.
                    it.copy(uiState = response.asUIState(), notes = response.data ?: emptyList())
                }
            }.launchIn(viewModelScope)
    }

    @AssistedFactory
    interface Factory {
        fun create(eventId: Int): NotesViewModel
    }
}
