/*
 * Shows the notes of one event, taken from the eventId navigation argument, as a list. The
 * fragment builds its view model with that id, renders the view model's notes into a list adapter,
 * and passes its UI state to the notes_lazy view. Clicks on the add button and on list items both
 * lead to the note screen, and header navigation clicks go back. All flows are tied to the view's
 * lifecycle, so they stop when the view is destroyed. The adapter is detached from the list before
 * the view goes away.
 */
package com.cs.feature.notes

import android.os.Bundle
import android.view.View
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.DividerItemDecoration
import com.cs.db.notes.NoteEntity
import com.cs.feature.notes.databinding.FragmentNotesBinding
import com.cs.feature.notes.databinding.ItemNoteBinding
import com.cs.ui.CSFragment
import com.cs.ui.recyclerview.adapter.SimpleListAdapter
import com.cs.ui.ext.safeNavigate
import com.cs.ui.setUIState
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import reactivecircus.flowbinding.android.view.clicks
import reactivecircus.flowbinding.appcompat.navigationClicks

@AndroidEntryPoint(CSFragment::class)
class NotesFragment : Hilt_NotesFragment(R.layout.fragment_notes) {

    /**
     * Only the lazy factory below reads this, so it is first used when viewModel is first accessed
     * in onViewCreated.
     */
    @Inject lateinit var factory: NotesViewModel.Factory

    private val args: NotesFragmentArgs by navArgs()

    // The view model is created through the assisted factory with the event id from the arguments.
    private val viewModel: NotesViewModel by createViewModelLazy(
        NotesViewModel::class,
        { viewModelStore },
        factoryProducer = {
            object : ViewModelProvider.Factory {
                /**
                 * The cast is needed because the factory always returns a NotesViewModel, whatever
                 * modelClass is asked for.
                 */
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    factory.create(args.eventId) as T
            }
        }
    )
    private val binding: FragmentNotesBinding by viewBinding(FragmentNotesBinding::bind)

    /**
     * The adapter is created once per fragment instance and reused each time the view is
     * recreated.
     */
    private val notesAdapter = SimpleListAdapter(
        ItemNoteBinding::inflate,
        ::bindNote
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        with(binding.notesList) {
            addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
            adapter = notesAdapter
        }

        binding.notesHeader.navigationClicks()
            .onEach { findNavController().navigateUp() }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // -1 opens the note screen for a new note, otherwise the clicked note's id is passed.
        merge(binding.notesAdd.clicks().map { -1 }, notesAdapter.clicks.map { it.model.id })
            .map { NotesFragmentDirections.actionNotesFragmentToNoteFragment(args.eventId, it) }
            .onEach(findNavController()::safeNavigate)
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // Null notes are dropped, and a list equal to the last one is not submitted again.
        viewModel.watchStateValue { it.notes }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner, Observer(notesAdapter::submitList))

        // Debounce shows only a state that lasts 250 ms. For example, loading at 0 ms followed by
        // content at 100 ms shows only the content, at 350 ms.
        viewModel.watchStateValue { it.uiState }
            .filterNotNull()
            .debounce(250)
            .asLiveData()
            .observe(viewLifecycleOwner, Observer(binding.notesLazy::setUIState))
    }

    override fun onDestroyView() {
        // The adapter outlives the view, so the old list lets go of it; the delegate's binding is
        // already gone here, so the view is bound once more.
        FragmentNotesBinding.bind(requireView()).notesList.adapter = null
        super.onDestroyView()
    }

    /**
     * Each row shows only the note's title.
     */
    private fun bindNote(view: ItemNoteBinding, note: NoteEntity) {
        view.noteTextView.text = note.title
    }
}
