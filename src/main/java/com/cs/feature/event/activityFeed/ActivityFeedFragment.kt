/*
 * Shows the event's posts and opens the post editor from three buttons, each with a different
 * starting action. Posts and load state come from a view model created for the event id in this
 * fragment's arguments, while refresh requests come from the EventViewModel shared across the
 * event navigation graph. The refresh subscription lives for the whole fragment, but every
 * view-bound collection is started again in onViewCreated and stops with the view.
 */
package com.cs.feature.event.activityFeed

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.navigation.navGraphViewModels
import com.bumptech.glide.Glide
import com.cs.data.fullName
import com.cs.db.event.post.Post
import com.cs.feature.event.EventEvents
import com.cs.feature.event.EventFragmentArgs
import com.cs.feature.event.EventFragmentDirections
import com.cs.feature.event.EventViewModel
import com.cs.feature.event.R
import com.cs.feature.event.activityFeed.create.CreatePostStartingAction
import com.cs.feature.event.databinding.FragmentActivityFeedBinding
import com.cs.feature.event.databinding.ItemPostBinding
import com.cs.ui.CSFragment
import com.cs.ui.ext.assistedViewModel
import com.cs.ui.ext.safeNavigate
import com.cs.ui.ext.setTextOrHide
import com.cs.ui.recyclerview.adapter.SimpleListAdapter
import com.cs.ui.setUIState
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import reactivecircus.flowbinding.android.view.clicks

/** The event's Home tab: its posts, and the ways into writing one. */
@AndroidEntryPoint(CSFragment::class)
class ActivityFeedFragment : Hilt_ActivityFeedFragment(R.layout.fragment_activity_feed) {

    @Inject
    lateinit var factory: ActivityFeedViewModel.Factory

    private val args by navArgs<EventFragmentArgs>()
    private val viewModel by assistedViewModel { factory.create(args.eventId) }
    /**
     * Scoped to event_graph, so this is the same instance the other screens in that graph send
     * events through.
     */
    private val eventViewModel by navGraphViewModels<EventViewModel>(R.id.event_graph)
    private val binding by viewBinding(FragmentActivityFeedBinding::bind)
    private val postAdapter = SimpleListAdapter(ItemPostBinding::inflate, ::bindPost)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept while the event screen is in the back stack, so a post finished meanwhile still refreshes.
        eventViewModel.events.filterIsInstance<EventEvents.RefreshActivityFeed>()
            .onEach { viewModel.refresh() }
            .launchIn(lifecycleScope)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.activityFeedList.adapter = postAdapter
        // Each button opens the editor with its own starting action: plain writing, the photo
        // picker or the tag picker.
        listOf(
            binding.activityFeedWrite to CreatePostStartingAction.None,
            binding.activityFeedPhoto to CreatePostStartingAction.AddPhoto,
            binding.activityFeedTags to CreatePostStartingAction.AddTag
        ).forEach { (button, action) ->
            button.clicks()
                .onEach { findNavController().safeNavigate(EventFragmentDirections.actionEventFragmentToCreatePostFragment(action)) }
                .launchIn(viewLifecycleOwner.lifecycleScope)
        }
        // Null posts mean nothing has loaded yet, so the list keeps its content until real data
        // arrives; the view check stops the scroll callback from touching the binding after the
        // view is gone.
        viewModel.watchStateValue { it.posts }.filterNotNull()
            // A new post goes on top, where the list is scrolled back to.
            .onEach { postAdapter.submitList(it) { view?.let { binding.activityFeedList.scrollToPosition(0) } } }
            .launchIn(viewLifecycleOwner.lifecycleScope)
        // A null uiState is skipped, so the lazy view keeps its last state rather than being
        // reset.
        viewModel.watchStateValue { it.uiState }.filterNotNull()
            .onEach { binding.activityFeedLazy.setUIState(it) }
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }

    private fun bindPost(item: ItemPostBinding, post: Post) {
        // A post without an account leaves the name blank.
        item.postName.text = post.account?.fullName
        item.postText.setTextOrHide(post.text)
        Glide.with(item.root).load(post.image).into(item.postImage)
    }
}
