/*
 * Hosts a two-page tag picker: a pager holding popular and all tags, a toolbar whose search text
 * feeds the view model, and a result bundle sent back when the view model emits SendResult. The
 * view model is built from the navigation arguments by an injected factory. The fragment observes
 * slices of its state (back-dispatcher flag, query, page) and mirrors them onto the views. Toolbar
 * navigation pops the back stack, while a back press asks the view model to toggle the page.
 */
package com.cs.feature.tags.add

import android.os.Bundle
import android.view.View
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.cs.feature.tags.add.databinding.FragmentAddTagBinding
import com.cs.ui.CSFragment
import com.cs.ui.ext.assistedViewModel
import com.cs.ui.ext.searchView
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import reactivecircus.flowbinding.appcompat.navigationClicks
import reactivecircus.flowbinding.appcompat.queryTextChanges
import javax.inject.Inject

@AndroidEntryPoint(CSFragment::class)
internal class AddTagsFragment : Hilt_AddTagsFragment(R.layout.fragment_add_tag) {

    @Inject lateinit var viewModelFactory: AddTagsViewModel.Factory

    private val binding by viewBinding(FragmentAddTagBinding::bind)

    private val args: AddTagsFragmentArgs by navArgs()

    /**
     * The delegate is lazy and reads viewModelFactory, so viewModel must not be touched before
     * Hilt has injected the factory.
     */
    private val viewModel: AddTagsViewModel by assistedViewModel { viewModelFactory.create(args) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered in onCreate, before onViewCreated starts observing the state that switches
        // isBackDispatcherEnabled.
        registerBackDispatcher()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.addTagPager.adapter = PagerAdapter()
        // Swiping is off, so the page changes only when the state's page value changes.
        binding.addTagPager.isUserInputEnabled = false

        binding.addTagToolbar
            .navigationClicks()
            .onEach { findNavController().popBackStack() }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // Every text change is sent to the view model, which owns the query from then on.
        binding.addTagToolbar
            .searchView
            .queryTextChanges()
            .map(CharSequence::toString)
            .onEach { viewModel.query(it) }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // filterNotNull drops missing values and distinctUntilChanged passes only real changes, so
        // observers run once per new value.
        viewModel.watchStateValue(AddTagsContract.State::isBackDispatcherEnabled)
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) { isBackDispatcherEnabled: Boolean ->
                this.isBackDispatcherEnabled = isBackDispatcherEnabled
            }

        // Passing false only fills the field and does not submit; distinctUntilChanged keeps an
        // unchanged query from being written back into the search view.
        viewModel.watchStateValue(AddTagsContract.State::query)
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) { query: String ->
                binding.addTagToolbar.searchView.setQuery(query, false)
            }

        // The value must be 0 or 1, because the adapter has two pages; true animates the scroll.
        viewModel.watchStateValue(AddTagsContract.State::page)
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) { page: Int ->
                binding.addTagPager.setCurrentItem(page, true)
            }

        viewModel.events
            .filterIsInstance<AddTagsContract.Event.SendResult>()
            .asLiveData()
            .observe(viewLifecycleOwner) { event: AddTagsContract.Event.SendResult ->
                val tagsResult =
                    Bundle().apply {
                        // The ArrayList copy is needed because putIntegerArrayList takes an
                        // ArrayList.
                        putIntegerArrayList(
                            "AddTagsResult_Tags",
                            ArrayList(event.selectedTags)
                        )
                        // args.type goes out with the tags so the receiver knows which context
                        // they were picked for.
                        putSerializable("AddTagsResult_TagsContext", args.type)
                    }

                setFragmentResult("AddTagsResult", tagsResult)
            }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        viewModel.togglePage()
    }

    /**
     * Each page is built from a constructor reference, so every createFragment call makes a new
     * instance, which FragmentStateAdapter needs. Positions 0 and 1 map to PopularTagsFragment
     * and AllTagsFragment.
     */
    internal inner class PagerAdapter : FragmentStateAdapter(this) {

        /**
         * List order sets each page index, so page 0 is popular tags and page 1 is all tags.
         */
        private val fragments =
            listOf<() -> CSFragment>(
                ::PopularTagsFragment,
                ::AllTagsFragment
            )

        override fun getItemCount() = fragments.size

        override fun createFragment(position: Int) =
            fragments[position]().apply { arguments = this@AddTagsFragment.arguments }
    }
}
