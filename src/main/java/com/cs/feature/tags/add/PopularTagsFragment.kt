/*
 * Shows a list of popular tags, each styled by whether it is selected, and a dialog listing the
 * selected tags. The fragment shares AddTagsViewModel with its parent fragment, sends tag clicks
 * and page toggles to it, and observes three slices of its state. The selectedTags id list,
 * refreshed by the selected-tags observer, is what bindTag and isTagSelected read, so the popular
 * list is rebound after every change. Only one dialog exists at a time, because assigning
 * activeDialog dismisses the one before it.
 */
package com.cs.feature.tags.add

import android.os.Bundle
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import com.cs.db.tag.TagEntity
import com.cs.feature.tag.TagAdapter
import com.cs.feature.tag.databinding.ItemTagBinding
import com.cs.feature.tags.add.databinding.DialogTagListBinding
import com.cs.feature.tags.add.databinding.FragmentAddTagPopularBinding
import com.cs.ui.CSFragment
import com.cs.ui.dialog.DialogLayout
import com.cs.ui.ext.getColorCompat
import com.cs.ui.ext.getDrawableCompat
import com.cs.ui.recyclerview.SpaceItemDecoration
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import me.mauricee.lazyLayout.LazyLayout
import reactivecircus.flowbinding.android.view.clicks

@AndroidEntryPoint(CSFragment::class)
internal class PopularTagsFragment : Hilt_PopularTagsFragment(R.layout.fragment_add_tag_popular) {

    /**
     * Read lazily from the arguments, so first use must come after arguments are attached; both
     * adapters are built with it.
     */
    private val type by lazy { AddTagsFragmentArgs.fromBundle(requireArguments()).type }
    /**
     * The parent fragment owns the ViewModel, so this fragment works on the same instance and
     * state as its parent.
     */
    private val viewModel: AddTagsViewModel by viewModels(ownerProducer = { requireParentFragment() })
    private val binding by viewBinding(FragmentAddTagPopularBinding::bind)

    private val tagAdapter by lazy { TagAdapter.simple(type, ::bindTag, ::isTagSelected) }
    private val selectedTagAdapter by lazy {
        // Rows in the selected-tags list use bindSelectedTag, and the trailing lambda also hands a
        // clicked tag to selectTag.
        TagAdapter.simple(type, ::bindSelectedTag, ::isTagSelected) { _, tag, _, _ -> viewModel.selectTag(tag) }
    }

    // Replacing the dialog dismisses the one currently shown
    private var activeDialog: DialogLayout<DialogTagListBinding>? = null
        set(value) {
            field?.dismiss()
            field = value
        }
    /**
     * Ids of the selected tags, and empty until the first selectedTags emission, so until then no
     * row is styled as added.
     */
    private var selectedTags: List<Int> = emptyList()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.tagsPopularList.apply {
            adapter = tagAdapter
            isNestedScrollingEnabled = false
            addItemDecoration(SpaceItemDecoration(1, requireContext()))
        }
        // Each collector is launched in the view lifecycle scope, so it is cancelled with the view
        // and does not pile up when the view is recreated.
        binding.tagsYours.clicks().onEach {
            displayDialog()
        }.launchIn(viewLifecycleOwner.lifecycleScope)
        binding.tagsPopularAll.clicks().onEach {
            viewModel.togglePage()
        }.launchIn(viewLifecycleOwner.lifecycleScope)
        // Clicks from both the popular list and the selected list go through the same selectTag
        // call.
        merge(tagAdapter.clicks, selectedTagAdapter.clicks)
            .map { it.item }
            .onEach { tag -> viewModel.selectTag(tag) }.launchIn(viewLifecycleOwner.lifecycleScope)
        viewModel.watchStateValue { it.tags }
            .filterNotNull().distinctUntilChanged()
            .asLiveData().observe(viewLifecycleOwner, ListStateObserver(tagAdapter))
        // debounce(250) applies a lazy state only after 250 ms pass with no newer state, so quick
        // successive changes collapse into the last one.
        viewModel.watchStateValue { it.lazyState }
            .filterNotNull().debounce(250)
            .asLiveData().observe(viewLifecycleOwner, LazyLayoutStateObserver(binding.tagsPopularListLazy))
        viewModel.watchStateValue { it.selectedTags }
            .filterNotNull().distinctUntilChanged()
            .asLiveData().observe(viewLifecycleOwner, Observer {
                selectedTagAdapter.submitList(it)
                selectedTags = it.map { tag -> tag.id }
                // If the dialog is open, its info layout shows ERROR when nothing is selected and
                // SUCCESS otherwise, which is the same rule the dialog uses when it is built.
                activeDialog?.binding?.dialogTagInfo?.setState(if (selectedTags.isEmpty()) LazyLayout.ERROR else LazyLayout.SUCCESS)
                binding.tagsYoursCounter.text = it.size.toString()
                // The popular items themselves did not change, only selectedTags did, so every row
                // must be rebound for bindTag to restyle it.
                tagAdapter.notifyDataSetChanged()
            })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Going through the setter dismisses any open dialog, so it does not outlive the view.
        activeDialog = null
    }

    private fun displayDialog() {
        // Tapping Done sets activeDialog to null, and the setter dismisses the dialog.
        activeDialog = DialogLayout(requireContext(), DialogTagListBinding::inflate) { _, dialogBinding ->
            dialogBinding.dialogTagDone.clicks().onEach { activeDialog = null }.launchIn(viewLifecycleOwner.lifecycleScope)
            dialogBinding.dialogTagInfo.setState(if (selectedTags.isEmpty()) LazyLayout.ERROR else LazyLayout.SUCCESS)
            dialogBinding.dialogTagInfoList.apply {
                addItemDecoration(SpaceItemDecoration(1, requireContext()))
                // The dialog reuses selectedTagAdapter, so lists submitted while the dialog is
                // open show up in it.
                adapter = selectedTagAdapter
            }
        }.run {
            // run shows the new dialog and then returns it, and only then does the setter dismiss
            // the previous dialog.
            show()
            this
        }
    }

    private fun bindTag(view: ItemTagBinding, tag: TagEntity) {
        // With selectedTags [3, 7], tag 7 gets tag_added with the type-specific colour and
        // background, and tag 5 gets tag_popular, azul and bg_tag.
        val isSelected = selectedTags.any { it == tag.id }
        @StringRes val matchText: Int
        @ColorRes val matchColor: Int
        @DrawableRes val matchBackground: Int
        if (isSelected) {
            matchText = R.string.tag_added
            matchColor = TagAdapter.matchColor(type)
            matchBackground = TagAdapter.matchBackground(type)
        } else {
            matchText = R.string.tag_popular
            matchColor = R.color.azul
            matchBackground = R.drawable.bg_tag
        }
        view.root.setBackgroundResource(matchBackground)
        view.itemTagMatchText.run {
            setTextColor(context.getColorCompat(matchColor))
            setText(matchText)
        }
    }

    private fun bindSelectedTag(view: ItemTagBinding, tag: TagEntity) {
        // Applies the same added or popular styling first, then replaces the info icon with the
        // close drawable.
        bindTag(view, tag)
        view.itemTagInfo.icon = requireContext().getDrawableCompat(R.drawable.vc_close)
    }

    /**
     * This is the same membership check as in bindTag, a linear scan over the id list.
     */
    private fun isTagSelected(tag: TagEntity): Boolean = selectedTags.contains(tag.id)
}
