/*
 * Shows an event's speakers under a header, filtered by the search, company, tag and sort choices
 * kept in the parent people screen's view model. Those parent filter values are passed into this
 * fragment's own view model. That view model publishes a speakers list and a UI state, which feed
 * the adapter and the page's state view once the view exists. Tapping a row navigates to that
 * speaker's route within the same event. The event id from the navigation arguments keys both the
 * view model and that route.
 */
package com.cs.feature.event.people.speakers

import android.os.Bundle
import android.view.View
import androidx.fragment.app.createViewModelLazy
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.DividerItemDecoration
import com.bumptech.glide.Glide
import com.cs.db.event.speaker.SpeakerEntity
import com.cs.feature.event.EventFragmentArgs
import com.cs.feature.event.R
import com.cs.feature.event.databinding.FragmentPeoplePageBinding
import com.cs.feature.event.databinding.ItemSpeakerBinding
import com.cs.feature.event.people.PeopleContract
import com.cs.feature.event.people.PeopleViewModel
import com.cs.ui.CSFragment
import com.cs.ui.ext.safeNavigate
import com.cs.ui.ext.setTextOrHide
import com.cs.ui.ext.stylizedName
import com.cs.ui.recyclerview.adapter.SimpleListAdapter
import com.cs.ui.route.AppRouter
import com.cs.ui.setUIState
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

@AndroidEntryPoint(CSFragment::class)
class SpeakersFragment : Hilt_SpeakersFragment(R.layout.fragment_people_page) {
    /**
     * Read only inside the view model's factory producer, so it must be injected before viewModel
     * is first accessed.
     */
    @Inject
    lateinit var factory: SpeakersViewModel.Factory
    private val args: EventFragmentArgs by navArgs()
    private val binding: FragmentPeoplePageBinding by viewBinding(FragmentPeoplePageBinding::bind)

    // The view model is built by the assisted factory with the current event id.
    private val viewModel: SpeakersViewModel by createViewModelLazy(
        SpeakersViewModel::class,
        { viewModelStore },
        factoryProducer = {
            object : ViewModelProvider.Factory {
                /**
                 * The factory ignores modelClass and always builds a SpeakersViewModel; the cast
                 * holds only because this lazy requests SpeakersViewModel::class.
                 */
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    factory.create(args.eventId) as T
            }
        }
    )
    /**
     * requireParentFragment throws if this fragment has no parent, so it must be hosted inside the
     * people screen.
     */
    private val peopleViewModel: PeopleViewModel by viewModels(::requireParentFragment)

    @Inject
    lateinit var router: AppRouter
    /**
     * Created with the fragment rather than its view, so the same adapter is reattached when the
     * view is recreated; bindSpeaker fills each row.
     */
    private val speakerAdapter = SimpleListAdapter<SpeakerEntity, ItemSpeakerBinding>(
        ItemSpeakerBinding::inflate, ::bindSpeaker
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applies the people search, company, tag and sort choices for the speakers tab.
        lifecycleScope.launchWhenResumed {
            // viewLifecycleOwner throws before the view exists, so this waits for resume; the
            // filter comes from the parent-scoped view model, shared with the other people tabs.
            peopleViewModel.watchStateValue { it.filter(PeopleContract.Tab.Speakers) }
                .distinctUntilChanged()
                .asLiveData()
                .observe(viewLifecycleOwner) {
                    // Because of distinctUntilChanged above, only a filter that differs from the
                    // previous one reaches the view model.
                    viewModel.updateFilter(it)
                }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.peoplePageList.apply {
            addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
            // ConcatAdapter shows the header adapter's items before every speaker row.
            adapter = ConcatAdapter(PeopleContract.headerAdapter(R.string.people_tab_speakers), speakerAdapter)
        }

        // Collected in the view lifecycle scope, so click handling stops when the view is
        // destroyed.
        speakerAdapter.clicks
            .map { router.speakerRoute(args.eventId, it.model.id) }
            .onEach { findNavController().safeNavigate(it) }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        viewModel.watchStateValue { it.uiState }
            .filterNotNull()
            .debounce(250)
            .asLiveData()
            .observe(viewLifecycleOwner, binding.peoplePage::setUIState)
        // Null lists are dropped, so the adapter keeps its previous list until a non-null one
        // arrives.
        viewModel.watchStateValue { it.speakers }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner, speakerAdapter::submitList)
    }

    private fun bindSpeaker(view: ItemSpeakerBinding, speaker: SpeakerEntity) {
        // Glide.with(this) ties the image request to this fragment's lifecycle.
        Glide.with(this).load(speaker.smallImage).into(view.speakerIcon)
        view.speakerName.setText(speaker.stylizedName)
        view.speakerTitle.setTextOrHide(speaker.title)
    }
}
