/*
 * Shows an event's schedule as a pager of tab pages whose tab list, header icon and
 * add-to-home-screen button all come from ScheduleViewModel state. The pager and the shared
 * EventViewModel feed each other: a page selection is recorded there through selectTab, and the
 * stored sub-tab, combined with the current tab list, sets the shown page. A header-icon animator
 * runs in one slot, so each new animator cancels the previous one. Taps on the header's right icon
 * send the current add-to-home-screen link to AppRouter. The TabLayoutMediator built in
 * onViewCreated is detached in onDestroyView.
 */
package com.cs.feature.event.schedule

import android.animation.Animator
import android.animation.ValueAnimator
import android.os.Bundle
import android.view.View
import androidx.core.animation.doOnEnd
import androidx.core.animation.doOnStart
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import androidx.navigation.navGraphViewModels
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.cs.feature.event.EventFragmentArgs
import com.cs.feature.event.EventState
import com.cs.feature.event.EventViewModel
import com.cs.feature.event.R
import com.cs.feature.event.databinding.FragmentSchedulePagerBinding
import com.cs.feature.event.schedule.agenda.AgendaListFragment
import com.cs.feature.event.schedule.meetings.MeetingsFragment
import com.cs.feature.event.schedule.requests.MeetingRequestsFragment
import com.cs.ui.route.AppRouter
import com.cs.ui.CSFragment
import com.cs.ui.ext.savedViewModel
import com.cs.ui.view.HeaderView
import com.google.android.material.tabs.TabLayoutMediator
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import reactivecircus.flowbinding.viewpager2.pageSelections

@AndroidEntryPoint(CSFragment::class)
internal class SchedulePagerFragment : Hilt_SchedulePagerFragment(R.layout.fragment_schedule_pager) {

    private val binding: FragmentSchedulePagerBinding by viewBinding(FragmentSchedulePagerBinding::bind)
    /**
     * Kept only so onDestroyView can detach it from the views it was attached to.
     */
    private var mediator: TabLayoutMediator? = null

    @Inject lateinit var router: AppRouter

    @Inject lateinit var viewModelFactory: ScheduleViewModel.Factory
    private val viewModel: ScheduleViewModel by savedViewModel { viewModelFactory.create(it) }
    private val args: EventFragmentArgs by navArgs()
    // The event screen's tab state: its sub-tab is the page shown (the event menu's Meetings is 1).
    private val eventViewModel by navGraphViewModels<EventViewModel>(R.id.event_graph)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = TabAdapter()
        binding.schedulePager.adapter = adapter
        // The right icon starts hidden; only the addToHomeScreen observer below shows it.
        binding.scheduleHeader.rightIcon.isGone = true
        mediator = TabLayoutMediator(binding.scheduleTabs, binding.schedulePager) { tab, position ->
            tab.text = adapter.tabs[position].title
        }.also(TabLayoutMediator::attach)
        // Swiping is off, so pages change only through tab taps or the sub-tab state applied
        // below.
        binding.schedulePager.isUserInputEnabled = false

        // skipInitialValue drops the value emitted when collection starts, so the pager's default
        // page 0 is not written back over a stored sub-tab.
        binding
            .schedulePager
            .pageSelections()
            .skipInitialValue()
            .onEach { eventViewModel.selectTab(R.id.tab_agenda, it) }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // combine emits only after both flows have a value, and again when either changes, so each
        // emission pairs the latest tabs with the latest sub-tab.
        viewModel
            .watchStateValue(ScheduleState::tabs)
            .combine(
                eventViewModel
                    .watchStateValue(EventState::subTab)
                    .distinctUntilChanged()
                    // Drop leading selections while the pager is still scrolling
                    .dropWhile { binding.schedulePager.scrollState != ViewPager2.SCROLL_STATE_IDLE },
                ::Pair,
            )
            .onEach { (tabs, selectedTab) ->
                adapter.tabs = tabs
                // Tabs are set first because ViewPager2 clamps currentItem to itemCount - 1 and
                // ignores it while the adapter is empty; with three tabs and sub-tab 2, page 2 is
                // shown.
                binding.schedulePager.currentItem = selectedTab
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        viewModel
            .watchStateValue(ScheduleState::icon)
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) { icon ->
                Glide
                    .with(this@SchedulePagerFragment)
                    .load(icon)
                    .into(binding.scheduleHeader.leftIconTarget)
            }

        // filterNotNull and distinctUntilChanged mean the icon animates only when the flag
        // actually flips between true and false.
        viewModel
            .watchStateValue(ScheduleState::addToHomeScreen)
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) { addToHomeScreen ->

                val (from, to) = if (addToHomeScreen) 0F to 1F else 1F to 0F
                // Showing at start and hiding at end keeps the icon visible while it shrinks, so
                // the hide is seen as an animation rather than a jump.
                animateHeaderIcon(from, to).apply {
                    if (addToHomeScreen) {
                        doOnStart { binding.scheduleHeader.rightIcon.isVisible = true }
                    } else {
                        doOnEnd { binding.scheduleHeader.rightIcon.isGone = true }
                    }

                    // Assigning here cancels any earlier icon animation before this one starts,
                    // so quick toggles leave only the newest animator driving the icon's scale.
                    iconAnimator = this

                    start()
                }
            }

        // The link is read from currentState at tap time, so each tap uses the latest value and no
        // stream of links is needed.
        binding
            .scheduleHeader
            .clicks
            .filter { it == HeaderView.ClickDirection.Right }
            .map { viewModel.currentState.addToHomeScreenLink }
            .onEach { uri -> router.send { ScheduleRouteAction.AddToHomeScreen(link = uri) } }
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }

    /**
     * The setter cancels the animator it replaces and hands the new one to addRunningAnimation;
     * assigning null only cancels.
     */
    private var iconAnimator: Animator? = null
        set(value) {
            field?.cancel()
            field = value
            if (value != null) addRunningAnimation(animator = value)
        }

    override fun onDestroyView() {
        super.onDestroyView()
        // The mediator holds listeners on the destroyed view's tab layout and pager; detaching and
        // clearing it lets the next onViewCreated attach a fresh one.
        mediator?.detach()
        mediator = null
    }

    private fun animateHeaderIcon(from: Float, to: Float): ValueAnimator =
        ValueAnimator.ofFloat(from, to).apply {
            // Duration is in milliseconds.
            duration = 125L
            addUpdateListener {
                // The cast holds because the animator was built with ofFloat.
                val scale = it.animatedValue as Float
                binding.scheduleHeader.rightIcon.scaleX = scale
                binding.scheduleHeader.rightIcon.scaleY = scale
            }
        }

    private inner class TabAdapter : FragmentStateAdapter(this@SchedulePagerFragment) {

        var tabs: List<ScheduleTab> = listOf()
            set(value) {
                // notifyDataSetChanged runs only when the new list differs by element equality, so
                // re-emitting an equal list does not rebuild the pages.
                if (field != value) {
                    field = value
                    notifyDataSetChanged()
                }
            }

        override fun getItemCount(): Int = tabs.size

        // Pages are kept by tab, not by position, so a changed tab list shows each tab's own page.
        override fun getItemId(position: Int): Long = tabs[position].ordinal.toLong()

        /**
         * Needed alongside getItemId so FragmentStateAdapter can find and remove the saved
         * fragment of a tab that left the list.
         */
        override fun containsItem(itemId: Long): Boolean = tabs.any { it.ordinal.toLong() == itemId }

        override fun createFragment(position: Int): Fragment {
            // The when covers each ScheduleTab case, and every page gets a copy of the event
            // arguments as its bundle.
            return when (val tab = tabs[position]) {
                ScheduleTab.Agenda -> AgendaListFragment()
                ScheduleTab.Meetings -> MeetingsFragment()
                ScheduleTab.Request -> MeetingRequestsFragment()
            }.apply { arguments = args.toBundle() }
        }
    }
}
