/*
 * Shows every tag in a divided list and lets a tap select it through the view model it shares with
 * the parent fragment. Tag and selection streams from that view model drive the list: new tag
 * lists go to the adapter, while selection changes replace the cached ids in selectedTags and
 * rebind every row. Row binding reads that cache to pick label, colour and background.
 */
package com.cs.feature.tags.add

import android.os.Bundle
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.fragment.app.viewModels
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import com.cs.db.tag.TagEntity
import com.cs.feature.tag.TagAdapter
import com.cs.feature.tag.databinding.ItemTagBinding
import com.cs.feature.tags.add.databinding.FragmentAddTagAllBinding
import com.cs.ui.CSFragment
import com.cs.ui.ext.getColorCompat
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

@AndroidEntryPoint(CSFragment::class)
class AllTagsFragment : Hilt_AllTagsFragment(R.layout.fragment_add_tag_all) {
    private val binding by viewBinding(FragmentAddTagAllBinding::bind)

    /**
     * requireArguments throws when no arguments were set, so first use must come after the
     * fragment has its arguments.
     */
    private val type by lazy { AddTagsFragmentArgs.fromBundle(requireArguments()).type }

    /**
     * Uses the parent fragment's instance, so selections made here update the parent's state.
     */
    private val viewModel by viewModels<AddTagsViewModel>(ownerProducer = { requireParentFragment() })

    private val tagAdapter by lazy {
        TagAdapter.dense(
            type,
            this::bindTag,
            this::isTagSelected
        )
    }

    /**
     * Empty until the first non-null selection arrives, so every row first renders unselected.
     */
    private var selectedTags = emptyList<Int>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.tagsAllList.apply {
            addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
            adapter = tagAdapter
        }
        // Tied to the view lifecycle scope, so collection ends when the view is destroyed.
        tagAdapter.clicks.map { it.item }
            .onEach { viewModel.selectTag(it) }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // Null states are dropped and equal lists are not submitted again.
        viewModel.watchStateValue { it.tags }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) { tagAdapter.submitList(it) }

        viewModel.watchStateValue { it.selectedTags }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) { list ->
                selectedTags = list.map { it.id }
                // When a tag is added, update the entire adapter as its background color has changed
                tagAdapter.notifyDataSetChanged()
            }
    }

    private fun bindTag(view: ItemTagBinding, tag: TagEntity) {
        // With selectedTags [3, 7], tag 7 gets the added label plus the type's match colour and
        // background, while tag 5 gets the popular label, azul text and bg_tag.
        val isSelected = selectedTags.any { it == tag.id }
        val textResId = if (isSelected) R.string.tag_added else R.string.tag_popular
        @ColorRes
        val colorResId = if (isSelected) TagAdapter.matchColor(type) else R.color.azul
        @DrawableRes
        val bgResId = if (isSelected) TagAdapter.matchBackground(type) else R.drawable.bg_tag
        view.root.setBackgroundResource(bgResId)
        view.itemTagMatchText.apply {
            setTextColor(context.getColorCompat(colorResId))
            setText(textResId)
        }
    }

    private fun isTagSelected(tag: TagEntity) = selectedTags.contains(tag.id)
}
