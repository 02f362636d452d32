/*
 * Shows a provider's tags in two lists, one for tags it provides and one for tags it seeks. Both
 * lists are driven by a view model shared with the parent fragment. The provider id comes from the
 * fragment arguments, and the parent fragment must implement the parent contract. In onViewCreated
 * the fragment subscribes to slices of the view model state and feeds them into two TagAdapter
 * instances and the header views. Taps on tags are passed to the parent, labelled with the list
 * they came from.
 */
package com.cs.feature.tag

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import com.cs.api.tag.TagContext
import com.cs.feature.tag.databinding.FragmentTagsBinding
import com.cs.ui.CSFragment
import com.cs.ui.recyclerview.SpaceItemDecoration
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

@AndroidEntryPoint(CSFragment::class)
class TagsListFragment : Hilt_TagsListFragment(R.layout.fragment_tags) {

    @Inject
    lateinit var factory: TagListViewModel.Factory
    internal lateinit var parent: TagsListContract.Parent

    /**
     * Reads the value that newInstance stores under ProviderIdKey. requireArguments throws if the
     * fragment has no arguments, and getInt gives 0 if the key is absent.
     */
    internal val providerId: Int by lazy { requireArguments().getInt(ProviderIdKey) }

    // The view model lives in the parent fragment's store and is built by the assisted factory
    private val viewModel: TagListViewModel by createViewModelLazy(
        TagListViewModel::class,
        { requireParentFragment().viewModelStore },
        factoryProducer = {
            object : ViewModelProvider.Factory {
                /**
                 * The cast is unchecked because T is erased at runtime. It holds only because this
                 * factory is requested solely for TagListViewModel::class.
                 */
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    factory.create(providerId, parent.provider) as T
            }
        }
    )

    /**
     * Tied to the fragment's view, so it is usable only between view creation and view
     * destruction.
     */
    private val binding: FragmentTagsBinding by viewBinding(FragmentTagsBinding::bind)
    /**
     * Each list has its own adapter, so each keeps its own expanded flag and its own behavior
     * stream.
     */
    private val providesAdapter: TagAdapter by lazy { TagAdapter() }
    private val seekingAdapter: TagAdapter by lazy { TagAdapter() }


    /**
     * Any failure, whether there is no parent fragment or the parent has the wrong type, is
     * rethrown with the parent's class name, or "None" if there is no parent.
     */
    internal fun initParent() {
        try {
            parent = requireParentFragment() as TagsListContract.Parent
        } catch (exception: Exception) {
            val parentType = parentFragment?.let { it::class.simpleName } ?: "None"
            throw RuntimeException("Parent must implement TagsListContract.Parent! Current type is: $parentType")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before viewModel is first read below, because the factory reads parent.provider
        // and the lateinit would throw otherwise.
        initParent()
        binding.tagsProvidingList.addItemDecoration(SpaceItemDecoration(1, requireContext()))
        binding.tagsProvidingList.adapter = providesAdapter
        binding.tagsSeeksList.addItemDecoration(SpaceItemDecoration(1, requireContext()))
        binding.tagsSeeksList.adapter = seekingAdapter
        // The 250 ms debounce keeps only the last loading state in each quiet window. A state that
        // changes twice within 250 ms is shown just once, in its final form.
        viewModel.watchStateValue { it.providingLazyState() }
            .filterNotNull()
            .debounce(250)
            .asLiveData()
            .observe(viewLifecycleOwner) {
                binding.tagsProvidingLazy.setUIState(it)
            }
        viewModel.watchStateValue { it.seeksLazyState() }
            .filterNotNull()
            .debounce(250)
            .asLiveData()
            .observe(viewLifecycleOwner) {
                binding.tagsSeeksLazy.setUIState(it)
            }
        // The same header value goes into both labels, so 5 shows as "5 Providing" and "5
        // Seeking".
        viewModel.watchStateValue { it.headerState() }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) {
                binding.tagsProvidingHeader.text = "$it Providing"
                binding.tagsSeeksHeader.text = "$it Seeking"
            }
        viewModel.watchStateValue { it.providingTagsState() }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) {
                // The see-all toggle appears only above three tags: four tags show it, three hide
                // it.
                binding.tagsProvidingSeeAll.isVisible = it.size > 3
                providesAdapter.setTags(it)
            }
        viewModel.watchStateValue { it.seekingAccountTagsState() }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) { seekingAdapter.setAccountTags(it) }
        viewModel.watchStateValue { it.seekingTagsState() }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) {
                binding.tagsSeeksSeeAll.isVisible = it.size > 3
                seekingAdapter.setTags(it)
            }
        viewModel.watchStateValue { it.providingAccountTagsState() }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) { providesAdapter.setAccountTags(it) }
        // Pairs each adapter event with its list's TagContext so the parent knows the source list.
        // Collection runs in the view lifecycle scope and stops when the view is destroyed.
        listOf(
            providesAdapter.behavior.map { it to TagContext.ProvidingTags },
            seekingAdapter.behavior.map { it to TagContext.SeekingTags }
        ).merge()
            .onEach { (behavior, context) ->
                when (behavior) {
                    is TagAdapter.Behavior.Info -> parent.tagInfo(behavior.tag, context)
                    is TagAdapter.Behavior.Click -> parent.tagSelected(behavior.tag, context)
                }
            }.launchIn(viewLifecycleOwner.lifecycleScope)
        // Each click flips the adapter's current expanded state, so the list alternates between
        // collapsed and expanded.
        binding.tagsProvidingSeeAll
            .clicks()
            .onEach { providesAdapter.setExpanded(isExpanded = !providesAdapter.isExpanded) }
            .launchIn(viewLifecycleOwner.lifecycleScope)
        binding.tagsSeeksSeeAll
            .clicks()
            .onEach { seekingAdapter.setExpanded(isExpanded = !seekingAdapter.isExpanded) }
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }

    companion object {
        private const val ProviderIdKey = "ProviderId"
        /**
         * Stores providerId under the key that the providerId property reads back.
         */
        fun newInstance(providerId: Int) = TagsListFragment().apply {
            this.arguments = bundleOf(
                ProviderIdKey to providerId
            )
        }
    }
}
