/*
 * Tests the notes list and editor for the signed-in account against the shared Backend. Two notes
 * screens are stacked, event 2 under event 1, so the test can check both what the list shows and
 * that back from the top one returns to the other. New and edited notes are checked both on screen
 * and in the backend's notes records.
 */
package com.cs.feature.notes

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.cs.feature.notes.note.NoteFragment
import com.galsalix.pmbc.AppTest
import com.galsalix.pmbc.AppTest.clickNavigation
import com.galsalix.pmbc.AppTest.currentFragment
import com.galsalix.pmbc.AppTest.navigate
import com.galsalix.pmbc.AppTest.tap
import com.galsalix.pmbc.AppTest.texts
import com.galsalix.pmbc.AppTest.type
import com.galsalix.pmbc.Backend
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotesTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = Backend()
    }

    @Test
    fun writesAndEditsTheAccountsNotes() {
        val app = AppTest.launchSignedIn()
        // Event 2 is opened first and event 1 on top, so the visible list is event 1's.
        listOf(2, 1).forEach { app.navigate(R.id.notes_graph, bundleOf("eventId" to it)) }
        fun shownNotes(): List<String> {
            var notes = emptyList<String>()
            app.onActivity { a ->
                val list = a.findViewById<RecyclerView>(R.id.notes_list)
                // Only attached child rows are read, and each must be a TextView or the cast
                // throws.
                notes = (0 until list.childCount).map { (list.getChildAt(it) as android.widget.TextView).text.toString() }
            }
            return notes
        }

        // Only the signed-in account's notes of the event show.
        AppTest.waitUntil { app.currentFragment() is NotesFragment && shownNotes() == listOf("Keynote") }

        app.tap("New note")
        AppTest.waitUntil { app.currentFragment() is NoteFragment }
        assertEquals(listOf("Create Note"), app.texts(R.id.note_header_title))
        // The trailing space is typed on purpose; the list and the backend query both expect the
        // title as "Follow up".
        app.type(R.id.note_title_edit_text, "Follow up ")
        app.type(R.id.note_content_edit_text, "Write to the speaker.")
        app.tap("Save")
        AppTest.waitUntil { app.currentFragment() is NotesFragment && shownNotes() == listOf("Keynote", "Follow up") }
        // The query's %20 encodes the space in Follow up, and single() requires exactly one match.
        val created = backend.get("notes?eventId=1&accountId=1&title=Follow%20up").asJsonArray.single().asJsonObject
        assertEquals("Write to the speaker.", created["content"].asString)

        // An existing note loads into the editor and is changed in place.
        app.tap("Keynote")
        AppTest.waitUntil { app.texts(R.id.note_title_edit_text, R.id.note_content_edit_text) == listOf("Keynote", "Ask about funding.") }
        assertEquals(listOf("Edit Note"), app.texts(R.id.note_header_title))
        app.type(R.id.note_content_edit_text, "Ask about funding rounds.")
        app.tap("Save")
        AppTest.waitUntil { app.currentFragment() is NotesFragment }
        // Note 1 is the Keynote note, read back with the new content.
        assertEquals("Ask about funding rounds.", backend.get("notes/1").asJsonObject["content"].asString)

        // Back leaves this notes screen only, for the one under it.
        app.onActivity { it.findViewById<androidx.appcompat.widget.Toolbar>(R.id.notes_header).clickNavigation() }
        // The fragment now on top must be the event 2 list.
        AppTest.waitUntil { (app.currentFragment() as? NotesFragment)?.arguments?.getInt("eventId") == 2 }
    }
}
