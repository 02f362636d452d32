/*
 * Shows how many seeking and providing tags the user has picked on the login landing screen, lets
 * them submit, and opens a tag editor when the shared state asks for one. The view model belongs
 * to the parent fragment, so this screen reads and writes the same state as its host. Each state
 * field is watched as a flow, stripped of nulls and repeats, and bound to a view. An edit flag
 * becomes a navigation call that first registers a result listener, so the edited tags return
 * through updateTags.
 */
package com.cs.feature.login.landing.tags

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.cs.api.tag.TagContext
import com.cs.feature.login.landing.LandingViewModel
import com.cs.feature.login.login.R
import com.cs.feature.login.login.databinding.FragmentLandingTagsBinding
import com.cs.ui.AppResults
import com.cs.ui.CSFragment
import com.cs.ui.asLazyState
import com.cs.ui.ext.safeNavigate
import com.cs.ui.lazy.LazyView
import com.cs.ui.route.AppRouter
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import reactivecircus.flowbinding.android.view.clicks

@AndroidEntryPoint(CSFragment::class)
class LandingTagsFragment :
    Hilt_LandingTagsFragment(R.layout.fragment_landing_tags) {

    @Inject
    lateinit var appRouter: AppRouter

    /**
     * Scoped to requireParentFragment(), so state is shared with the parent, and this throws if
     * the fragment has no parent.
     */
    private val viewModel: LandingViewModel by viewModels(ownerProducer = { requireParentFragment() })
    private val binding: FragmentLandingTagsBinding by viewBinding(FragmentLandingTagsBinding::bind)
    /**
     * Assigned in onViewCreated before the submitState observer can call setState on it.
     */
    private lateinit var loadingButton: LazyView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.run {
            bg.background = null
            signupTagBack.visibility = View.GONE

            loadingButton = LazyView(signupTagSubmit, signupTagSubmitProgress)

            // Each click calls acceptTagsPrompt, and collection stops when the view lifecycle
            // ends.
            signupTagSubmit.clicks()
                .onEach { viewModel.acceptTagsPrompt() }
                .launchIn(viewLifecycleOwner.lifecycleScope)
            // A null list gives a null size, which filterNotNull drops, so the text keeps its last
            // count; distinctUntilChanged skips equal counts.
            viewModel.watchStateValue { it.seekingTags?.size }
                .filterNotNull()
                .distinctUntilChanged()
                .asLiveData()
                .observe(viewLifecycleOwner) {
                    // The count both picks the plural form and fills the format argument, so 1
                    // selects the singular text showing 1.
                    signupTagSeeking.text = resources.getQuantityString(R.plurals.tagsEdit, it, it)
                }
            viewModel.watchStateValue { it.providingTags?.size }
                .filterNotNull()
                .distinctUntilChanged()
                .asLiveData()
                .observe(viewLifecycleOwner) {
                    signupTagProviding.text = resources.getQuantityString(R.plurals.tagsEdit, it, it)
                }

            viewModel.watchStateValue { it.submitState }
                .filterNotNull()
                .distinctUntilChanged()
                .asLiveData()
                .observe(viewLifecycleOwner) {
                    loadingButton.setState(it.asLazyState())
                }

            // Opens the tag editor with the current tags whenever the state asks for it
            viewModel.watchStateValue { it.editProvidingTags }
                .map { it == true }
                .flatMapLatest { edit ->
                    if (edit) flowOf(viewModel.providingTags) else emptyFlow()
                }
                .onEach { it.toTags(TagContext.ProvidingTags) }
                .launchIn(viewLifecycleOwner.lifecycleScope)

            // When the flag is false nothing is emitted; when it is true the current seekingTags
            // list is emitted once and sent to the editor.
            viewModel.watchStateValue { it.editSeekingTags }
                .map { it == true }
                .flatMapLatest { edit ->
                    if (edit) flowOf(viewModel.seekingTags) else emptyFlow()
                }
                .onEach { it.toTags(TagContext.SeekingTags) }
                .launchIn(viewLifecycleOwner.lifecycleScope)
        }
    }

    /**
     * The receiver list is passed to the editor as its starting tags.
     */
    private fun List<Int>.toTags(tagContext: TagContext) {
        // The listener sits on the parent fragment and is registered before navigating, so the
        // editor's result is applied with this same tagContext.
        AppResults.AddTags.listen(requireParentFragment()) { _, it ->
            viewModel.updateTags(it, tagContext)
        }
        findNavController().safeNavigate(appRouter.addTagsRoute(tagContext, this))
    }
}
