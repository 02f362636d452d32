/*
 * Hosts an event screen whose navigation bar picks one of four child pages shown in the
 * event_navigation container. A tap on the bar goes to the view model, and the currentTabId it
 * stores feeds back here twice: once to swap the child page, and once to set the bar's selection.
 * The view model's uiState drives a post indicator. Its DisplayNavigatorBottomSheet event opens a
 * bottom sheet. Each child page and the sheet receive this fragment's own arguments, so they see
 * the same eventId.
 */
package com.cs.feature.event

import android.os.Bundle
import android.view.View
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.commitNow
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import com.cs.feature.event.activityFeed.ActivityFeedFragment
import com.cs.feature.event.activityFeed.PostIndicatorView
import com.cs.feature.event.connection.ConnectionPagerFragment
import com.cs.feature.event.databinding.FragmentEventBinding
import com.cs.feature.event.people.PeoplePagerFragment
import com.cs.feature.event.schedule.SchedulePagerFragment
import com.cs.ui.CSFragment
import com.cs.ui.UIState
import com.cs.ui.ext.assistedNavGraphViewModel
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

@AndroidEntryPoint(CSFragment::class)
internal class EventFragment : Hilt_EventFragment(R.layout.fragment_event) {
    private val args by navArgs<EventFragmentArgs>()
    private val binding by viewBinding(FragmentEventBinding::bind)
    /**
     * Scoped to the event_graph navigation graph, so fragments in that graph share one instance,
     * built by the injected factory from the eventId argument the first time the property is read.
     */
    private val viewModel: EventViewModel by assistedNavGraphViewModel(R.id.event_graph) {
        factory.create(args.eventId)
    }

    /**
     * Exists only between onViewCreated and onDestroyView, so indicator updates outside that
     * window are silently skipped.
     */
    private var postIndicatorView: PostIndicatorView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registerBackDispatcher()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        postIndicatorView = PostIndicatorView.make(view)
        setupKeyboardListener()

        // Setting the bar from state below also calls its listeners; that tab is already current,
        // so only a tap on another tab reaches the view model (and the sub-tab set with it stays).
        binding.eventNavigationBar.addNavigationSelectionListener {
            if (it != viewModel.currentState.currentTabId) viewModel.selectTab(it)
        }

        // No distinctUntilChanged here, so each emission reruns navigate; create then reuses the
        // page already shown when it has the requested type.
        viewModel
            .watchStateValue(EventState::currentTabId)
            .onEach(::navigate)
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // Nulls are dropped and repeats filtered, so the bar is only reassigned when the tab
        // really changes.
        viewModel.watchStateValue(EventState::currentTabId)
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData().observe(viewLifecycleOwner) { tabId ->
                binding.eventNavigationBar.selectedId = tabId
            }

        // Any value followed by another within 250 ms is dropped; for example, Loading followed by
        // Success 100 ms later shows only Success.
        viewModel.watchStateValue(EventState::uiState)
            .filterNotNull()
            .debounce(250)
            .asLiveData()
            .observe(viewLifecycleOwner) { postActionResult ->
                updatePostState(postActionResult)
            }

        viewModel.events
            .filterIsInstance<EventEvents.DisplayNavigatorBottomSheet>()
            .asLiveData()
            .observe(viewLifecycleOwner) {
                // An existing sheet found in the container is shown again; otherwise a new one is
                // built with this fragment's arguments.
                val topFragment = childFragmentManager.findFragmentById(R.id.event_navigation)
                if (topFragment !is EventNavigationBottomSheetFragment) {
                    EventNavigationBottomSheetFragment().apply {
                        arguments = this@EventFragment.arguments
                    }
                } else {
                    topFragment
                }.show(childFragmentManager, null)
            }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        postIndicatorView = null
    }

    private fun setupKeyboardListener() {
        keyboardChanges {
            viewModel.updateKeyboardChanges(it)
        }
    }

    /**
     * An id outside the four known tabs yields null and leaves the current page in place.
     */
    private fun navigate(@IdRes tabId: Int) {
        val destinationFragment = when (tabId) {
            R.id.tab_agenda -> create { SchedulePagerFragment() }
            R.id.tab_connections -> create { ConnectionPagerFragment() }
            R.id.tab_people -> create { PeoplePagerFragment() }
            R.id.tab_home -> create { ActivityFeedFragment() }
            else -> null
        }

        destinationFragment?.let { switchTab(it) }
    }

    /**
     * For example, selecting tab_people while a PeoplePagerFragment is shown returns that same
     * instance, keeping its state; otherwise a new page is made and given the parent's arguments.
     */
    private inline fun <reified T : Fragment> create(factory: () -> T): T {
        val topFragment = childFragmentManager.findFragmentById(R.id.event_navigation)

        return topFragment as? T ?: factory().apply {
            arguments = this@EventFragment.arguments
        }
    }

    private fun switchTab(fragment: Fragment) {
        // commitNow applies the replacement synchronously, so the next lookup in create already
        // sees the new child.
        childFragmentManager.commitNow {
            setCustomAnimations(
                R.anim.nav_fade_enter,
                R.anim.nav_fade_exit,
                R.anim.nav_fade_pop_enter,
                R.anim.nav_fade_pop_exit
            )

            replace(R.id.event_navigation, fragment)
        }
    }

    /**
     * Maps UIState to the indicator's integer codes; for example, Error shows the view if it is
     * neither shown nor queued, then sets -1, while None only dismisses.
     */
    private fun updatePostState(state: UIState) {
        // Indicator states: 1 = loading, 2 = success, -1 = error
        val nextState = when (state) {
            UIState.Success -> 2
            UIState.Loading -> 1
            is UIState.Error -> -1
            UIState.None -> null
        }

        postIndicatorView?.let { view ->
            if (nextState == null) {
                view.dismiss()
            } else if (!view.isShownOrQueued) {
                view.show()
            }
            nextState?.let {
                view.setState(it)
            }
        }
    }

    @Inject
    lateinit var factory: EventViewModel.Factory
}
