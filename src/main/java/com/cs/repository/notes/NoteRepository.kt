package com.cs.repository.notes

import com.cs.api.NoteService
import com.cs.data.SessionStore
import com.cs.data.ValueRequest
import com.cs.db.notes.NoteEntity
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.Retrofit

/** The signed-in account's notes. A save loads the event's notes again, for whoever shows them. */
@Singleton
class NoteRepository @Inject constructor(retrofit: Retrofit, private val session: SessionStore) {
    private val service = retrofit.create(NoteService::class.java)
    private val notes = mutableMapOf<Int, ValueRequest<List<NoteEntity>>>()

    fun getNotes(eventId: Int) = notes.getOrPut(eventId) {
        ValueRequest { service.notes(eventId, session.accountId.value) }
    }

    fun getNote(noteId: Int) = ValueRequest { service.note(noteId) }

    /** Creates the note when [noteId] is -1, else changes it. */
    suspend fun save(eventId: Int, noteId: Int, title: String, content: String) = runCatching {
        val note = mapOf("title" to title, "content" to content)
        if (noteId == -1) service.create(note + mapOf("eventId" to eventId, "accountId" to session.accountId.value))
        else service.update(noteId, note)
        notes[eventId]?.refresh()
        Unit
    }
}
