package com.cs.feature.notes.note

object NoteContract {

    data class State(
        val title: String? = null,
        val content: String? = null,
        val isLoading: Boolean = false
    )

    sealed class Event {
        /** The note could not be loaded or saved. */
        object Error : Event()

        /** The note is saved: leave the editor. */
        object Dismiss : Event()
    }
}
