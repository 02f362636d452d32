/*
 * Shows one match profile's header (icon, name, title) above a toggleable tag list for a single
 * tag context, seeking or providing, chosen by the navigation arguments. It shares
 * MatchProfileViewModel with the other screens of the match profile graph: state flows feed the
 * header, the tag list and a cached edit form, and ViewModel events decide when the picks are
 * written back. Picks live only in selectedTags until a SubmitForm event hands them to updateTags,
 * or a ClearForm event empties them. The tag adapter is created lazily, so it must first be
 * touched in onViewCreated, after the arguments exist.
 */
package com.cs.feature.match.connect

import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import com.bumptech.glide.Glide
import com.cs.api.tag.TagContext
import com.cs.data.fullName
import com.cs.db.tag.TagEntity
import com.cs.feature.match.MatchProfileContract
import com.cs.feature.match.MatchProfileViewModel
import com.cs.feature.match.R
import com.cs.feature.match.databinding.FragmentMatchProfileConnectionTagsBinding
import com.cs.feature.tag.TagAdapter
import com.cs.feature.tag.databinding.ItemTagBinding
import com.cs.ui.CSFragment
import com.cs.ui.ext.glide.loadThemedProfileIcon
import com.cs.ui.ext.nestedNavGraphViewModel
import com.cs.ui.ext.setTextOrHide
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

@AndroidEntryPoint(CSFragment::class)
internal class MatchProfileConnectionTagsFragment :
    Hilt_MatchProfileConnectionTagsFragment(R.layout.fragment_match_profile_connection_tags) {

    private val args by navArgs<MatchProfileConnectionTagsFragmentArgs>()
    /**
     * Scoped to the nested match_profile_graph, so every screen in that graph reads the same state
     * and receives the same events.
     */
    private val viewModel by nestedNavGraphViewModel<MatchProfileViewModel>(R.id.match_profile_graph)
    private val binding by viewBinding(FragmentMatchProfileConnectionTagsBinding::bind)
    // Built once the arguments are attached, on first use in onViewCreated.
    private val tagAdapter by lazy { TagAdapter.simple(args.tagContext, ::bindTag, selectedTags::contains) }
    /**
     * The adapter's selection check is bound to this list object when the adapter is built, so the
     * list must be changed in place and never reassigned.
     */
    private var selectedTags = mutableListOf<TagEntity>()
    /**
     * Holds the latest non-null edit form from state; while it is still null, getFormTags returns
     * an empty list.
     */
    private var form: MatchProfileContract.EditForm? = null

    /**
     * Text colour for tags shown as matched, picked per context.
     */
    private val matchColor by lazy {
        when (args.tagContext) {
            TagContext.SeekingTags -> R.color.lightRoyalBlue
            TagContext.ProvidingTags -> R.color.barney
        }
    }
    private val matchBackground by lazy {
        when (args.tagContext) {
            TagContext.SeekingTags -> R.drawable.bg_tag_seeking_match
            TagContext.ProvidingTags -> R.drawable.bg_tag_providing_match
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.matchProfileConnectionProfileTagsList.adapter = tagAdapter

        // Clearing the picks empties this screen's context on the form, so the next submit carries
        // no tags from this screen and the other context's stay; the rows are rebound to drop their
        // highlight.
        viewModel.events.filterIsInstance<MatchProfileContract.Event.ClearForm>().asLiveData().observe(viewLifecycleOwner) {
            selectedTags.clear()
            viewModel.updateTags(selectedTags, args.tagContext)
            tagAdapter.notifyItemRangeChanged(0, tagAdapter.itemCount)
        }
        viewModel.events.filterIsInstance<MatchProfileContract.Event.SubmitForm>().asLiveData().observe(viewLifecycleOwner) {
            viewModel.updateTags(selectedTags, args.tagContext)
        }

        // Each click toggles the tag: a tag already picked is removed, any other is added, and
        // only that row is rebound. Collection stops with the view lifecycle.
        tagAdapter.clicks.onEach {
            if (it.model in selectedTags) {
                selectedTags.remove(it.model)
            } else {
                selectedTags.add(it.model)
            }
            tagAdapter.notifyItemChanged(it.position)
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        // distinctUntilChanged skips reloading the icon and text when an equal profile is emitted
        // again.
        viewModel.watchStateValue { it.profile }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) {
                Glide.with(this)
                    .loadThemedProfileIcon(it, requireContext())
                    .into(binding.matchProfileConnectionProfileIcon)
                binding.matchProfileConnectionProfileName.text = it.fullName
                binding.matchProfileConnectionProfileTitle.setTextOrHide(it.title)
                // The title string for the context is formatted with the profile's first name.
                binding.matchProfileConnectionProfileTagsTitle.text = getString(
                    when (args.tagContext) {
                        TagContext.SeekingTags -> R.string.match_profile_edit_tag_seeking
                        TagContext.ProvidingTags -> R.string.match_profile_edit_tag_providing
                    },
                    it.firstName
                )
            }

        viewModel.watchStateValue { it.editForm }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) {
                form = it
            }

        // The list follows the context: SeekingTags shows state.seeking and ProvidingTags shows
        // state.providing; null values are dropped before reaching the adapter.
        viewModel.watchStateValue {
            when (args.tagContext) {
                TagContext.SeekingTags -> it.seeking
                TagContext.ProvidingTags -> it.providing
            }
        }.filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) {
                tagAdapter.submitList(it)
            }
    }

    /**
     * For example, with SeekingTags and form still null, the safe call yields null and the elvis
     * turns it into an empty list.
     */
    private fun getFormTags() = (when (args.tagContext) {
        TagContext.SeekingTags -> form?.seekingTags
        TagContext.ProvidingTags -> form?.providingTags
    }) ?: emptyList()

    // Tags already on the form or picked here are shown in the match style
    private fun bindTag(view: ItemTagBinding, tag: TagEntity) {
        // Tags are matched by id here, whereas clicks test membership by equality. If tag id 5 is
        // on the form or among the picks, it gets the match background, the match colour and
        // visible text; otherwise it gets the plain background and hidden text.
        val (background, color, showText) = when {
            getFormTags().any { it.id == tag.id } -> Triple(matchBackground, matchColor, true)
            selectedTags.any { it.id == tag.id } -> Triple(matchBackground, matchColor, true)
            else -> Triple(R.drawable.bg_tag, R.color.textPrimary, false)
        }

        val itemTagMatchText = view.itemTagMatchText
        // The text is set on every bind, even when it ends up hidden.
        itemTagMatchText.text = itemTagMatchText.resources.getString(R.string.tag_added)
        itemTagMatchText.setTextColor(itemTagMatchText.resources.getColor(color))
        itemTagMatchText.isVisible = showText

        view.root.setBackgroundResource(background)
    }
}
