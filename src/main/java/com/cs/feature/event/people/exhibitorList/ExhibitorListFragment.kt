/*
 * Shows an event's exhibitors as a list whose filter comes from the parent fragment. The parent's
 * PeopleViewModel supplies the exhibitor-tab filter, which is forwarded to this fragment's own
 * view model, built for the event id from the navigation args. That view model's state then feeds
 * both the list adapter and the page's UI state, and tapping a row navigates to that exhibitor
 * through AppRouter.
 */
package com.cs.feature.event.people.exhibitorList

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.bumptech.glide.Glide
import com.cs.feature.event.EventFragmentArgs
import com.cs.feature.event.R
import com.cs.feature.event.databinding.FragmentPeoplePageBinding
import com.cs.feature.event.databinding.ItemFeedExhibitorBinding
import com.cs.feature.event.people.PeopleContract
import com.cs.feature.event.people.PeopleViewModel
import com.cs.ui.CSFragment
import com.cs.ui.ext.assistedViewModel
import com.cs.ui.ext.glide.loadCompanyBackground
import com.cs.ui.ext.glide.loadCompanyIcon
import com.cs.ui.ext.safeNavigate
import com.cs.ui.recyclerview.SpaceItemDecoration
import com.cs.ui.recyclerview.adapter.SimpleListAdapter
import com.cs.ui.route.AppRouter
import com.cs.ui.setUIState
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

@AndroidEntryPoint(CSFragment::class)
class ExhibitorListFragment :
    Hilt_ExhibitorListFragment(R.layout.fragment_people_page) {

    @Inject
    lateinit var appRouter: AppRouter

    @Inject
    lateinit var factory: ExhibitorListViewModel.Factory

    private val args by navArgs<EventFragmentArgs>()

    /**
     * Scoped to the parent fragment so the filter state is shared with it; this fragment must be
     * hosted inside a parent, or requireParentFragment throws.
     */
    private val peopleViewModel by viewModels<PeopleViewModel>(
        ownerProducer = ::requireParentFragment)

    /**
     * Created lazily on first access, so args.eventId is only read once the fragment's arguments
     * are available.
     */
    private val viewModel by assistedViewModel {
        factory.create(args.eventId)
    }

    private val binding by viewBinding(FragmentPeoplePageBinding::bind)
    
    /**
     * Lives as long as the fragment, not the view, and is attached to each new RecyclerView in
     * onViewCreated.
     */
    private val exhibitorAdapter = SimpleListAdapter(ItemFeedExhibitorBinding::inflate, ::bindExhibitor)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Forward the parent's search, company, tag and sort choices to this list
        lifecycleScope.launchWhenResumed {
            // Repeated filters are skipped, so the list only changes when a choice does.
            peopleViewModel.watchStateValue { it.filter(PeopleContract.Tab.Exhibitors) }
                .distinctUntilChanged()
                .asLiveData()
                .observe(viewLifecycleOwner, viewModel::updateFilter)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        with(binding.peoplePageList) {
            // Each view creation has a fresh RecyclerView, so adding the decoration here does not
            // stack duplicates.
            addItemDecoration(SpaceItemDecoration(1, context))
            adapter = exhibitorAdapter
        }
        // Each click becomes a route for that item's id, and collection is tied to the view
        // lifecycle so it stops when the view is destroyed.
        exhibitorAdapter.clicks.map { appRouter.exhibitor(args.eventId, it.item.id) }
            .onEach(findNavController()::safeNavigate)
            .launchIn(viewLifecycleOwner.lifecycleScope)
        // Null lists are dropped, so the adapter is not cleared before data arrives, and an equal
        // list is not resubmitted.
        viewModel.watchStateValue { it.exhibitors }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner, exhibitorAdapter::submitList)
        viewModel.watchStateValue { it.uiState }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner, binding.peoplePage::setUIState)
    }

    /**
     * Runs for every bound row, so a recycled row has its images and name fully replaced.
     */
    private fun bindExhibitor(itemBinding: ItemFeedExhibitorBinding, item: ExhibitorListItem) = with(itemBinding) {
        Glide.with(root).loadCompanyBackground(item.headerImage).into(exhibitorHeader)
        Glide.with(root).loadCompanyIcon(item.icon).into(exhibitorIcon)
        exhibitorName.text = item.name
    }

}
