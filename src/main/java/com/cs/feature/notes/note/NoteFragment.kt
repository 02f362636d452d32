/*
 * Shows a screen for creating or editing one note, chosen by an event id and a note id from the
 * navigation arguments. Text typed in the title and content fields is trimmed and sent to the view
 * model, and the save button calls its save. The view model's state fills both fields and drives
 * the save button's loading display, and a dismiss event navigates back. All of this is bound to
 * the view's lifecycle, so it starts in onViewCreated and stops when the view is destroyed.
 */
package com.cs.feature.notes.note

import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.cs.feature.notes.R
import com.cs.feature.notes.databinding.FragmentNoteBinding
import com.cs.ui.CSFragment
import com.cs.ui.ext.setTextIfUnfocused
import com.cs.ui.lazy.LazyView
import com.cs.ui.ext.savedViewModel
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import reactivecircus.flowbinding.android.view.clicks
import reactivecircus.flowbinding.android.widget.afterTextChanges

@AndroidEntryPoint(CSFragment::class)
class NoteFragment : Hilt_NoteFragment(R.layout.fragment_note) {

    /**
     * Hilt fills this in by field injection, and the view model delegate reads it lazily, so the
     * view model must not be touched before injection.
     */
    @Inject
    lateinit var factory: NoteViewModel.Factory

    internal val args: NoteFragmentArgs by navArgs()
    /**
     * The factory receives the event and note ids from the navigation arguments, so the view model
     * is built for that one note.
     */
    private val viewModel: NoteViewModel by savedViewModel { factory.create(args.eventId, args.noteId) }
    private val binding: FragmentNoteBinding by viewBinding(FragmentNoteBinding::bind)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Pairs the save button with its progress view, and the loading state observed below
        // switches between the two.
        val lazyButton = LazyView(binding.noteHeaderSaveButton, binding.noteHeaderSaveProgress)

        ViewCompat.setElevation(binding.noteHeader, 8f)
        // A note id of -1 means a new note is being created
        binding.noteHeaderTitle.text = if (args.noteId == -1)
            "Create Note"
        else
            "Edit Note"

        // skipInitialValue drops the text the field already holds when collection starts, so only
        // later changes reach the view model. Trimming turns "  Milk " into "Milk".
        binding.noteTitleEditText.afterTextChanges()
            .skipInitialValue()
            .map { it.editable.toString().trim() }
            .onEach(viewModel::updateTitle)
            .launchIn(viewLifecycleOwner.lifecycleScope)

        binding.noteContentEditText.afterTextChanges()
            .skipInitialValue()
            .map { it.editable.toString().trim() }
            .onEach(viewModel::updateContent)
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // Every click calls save.
        binding.noteHeaderSaveButton.clicks()
            .onEach { viewModel.save() }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // Null values are dropped and repeats are suppressed, so the field is written only when
        // the stored value changes.
        viewModel.watchStateValue { it.title }.filterNotNull().distinctUntilChanged().asLiveData()
            .observe(viewLifecycleOwner) { binding.noteTitleEditText.setTextIfUnfocused(it) }

        viewModel.watchStateValue { it.content }.filterNotNull().distinctUntilChanged().asLiveData()
            .observe(viewLifecycleOwner) { binding.noteContentEditText.setTextIfUnfocused(it) }

        viewModel.watchStateValue { it.isLoading }.filterNotNull().distinctUntilChanged().asLiveData()
            .observe(viewLifecycleOwner) { lazyButton.setLoading(it) }

        viewModel.events.filterIsInstance<NoteContract.Event.Error>().asLiveData()
            .observe(viewLifecycleOwner) {
                // TODO - Implement error
            }

        // Dismiss takes the user back to the previous destination.
        viewModel.events.filterIsInstance<NoteContract.Event.Dismiss>().asLiveData()
            .observe(viewLifecycleOwner) {
                findNavController().navigateUp()
            }
    }
}
