/*
 * Backs the note editor. When the view model is created, it loads an existing note into State, and
 * the title and content setters rewrite State as the user types. save sends the current State to
 * NoteRepository, then emits Dismiss on success or Error on failure.
 */
package com.cs.feature.notes.note

import androidx.lifecycle.viewModelScope
import com.cs.repository.notes.NoteRepository
import com.cs.ui.CSViewModel
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.launch

/** Edits the note [noteId] of the event [eventId], or a new one when [noteId] is -1. */
class NoteViewModel @AssistedInject constructor(
    @Assisted("eventId") private val eventId: Int,
    @Assisted("noteId") private val noteId: Int,
    private val noteRepository: NoteRepository
) : CSViewModel<NoteContract.State, NoteContract.Event>(NoteContract.State()) {

    init {
        // With noteId -1 nothing is loaded, so title and content stay null until typed. A failed
        // load only emits Error and leaves State unchanged.
        if (noteId != -1) viewModelScope.launch {
            runCatching { noteRepository.getNote(noteId).cached() }
                .onSuccess { note -> updateState { it.copy(title = note.title, content = note.content) } }
                .onFailure { sendEvent(NoteContract.Event.Error) }
        }
    }

    fun updateTitle(title: String) = updateState { it.copy(title = title) }

    fun updateContent(content: String) = updateState { it.copy(content = content) }

    fun save() {
        viewModelScope.launch {
            updateState { it.copy(isLoading = true) }
            // Null title or content are sent as empty strings.
            val state = currentState
            val result = noteRepository.save(eventId, noteId, state.title.orEmpty(), state.content.orEmpty())
            updateState { it.copy(isLoading = false) }
            // isLoading is cleared before either event, so progress stops whether the editor
            // leaves or stays after Error.
            sendEvent(if (result.isSuccess) NoteContract.Event.Dismiss else NoteContract.Event.Error)
        }
    }

    @AssistedFactory
    interface Factory {
        fun create(@Assisted("eventId") eventId: Int, @Assisted("noteId") noteId: Int): NoteViewModel
    }
}
