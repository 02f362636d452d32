/*
 * Shows an event's people as tabbed pages, with a search box and a filter bar that can be
 * collapsed. User input (typed queries, filter and sort clicks, page swipes) is forwarded to
 * PeopleViewModel. Slices of its state are observed back to fill the tabs, badge the filter
 * buttons, show or hide the filter bar and move the pager. Tag and company picking happens on
 * separate routes, and their results come back through AppResults listeners registered on the
 * event fragment just before navigating.
 */
package com.cs.feature.event.people

import android.animation.Animator
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.amulyakhare.textdrawable.TextDrawable
import com.cs.feature.event.EventFragmentArgs
import com.cs.feature.event.R
import com.cs.feature.event.databinding.FragmentPeoplePagerBinding
import com.cs.feature.event.getEventFragment
import com.cs.ui.AppResults
import com.cs.ui.CSFragment
import com.cs.ui.ext.collapse
import com.cs.ui.ext.expand
import com.cs.ui.ext.searchView
import com.cs.ui.route.AppRouter
import com.google.android.material.tabs.TabLayoutMediator
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.onEach
import reactivecircus.flowbinding.android.view.clicks
import reactivecircus.flowbinding.appcompat.queryTextChanges
import reactivecircus.flowbinding.viewpager2.pageScrollEvents

/**
 * Fragment whose view model is built from an injected factory using the eventId from
 * EventFragmentArgs, so every page and route here is scoped to that one event.
 */
@AndroidEntryPoint(CSFragment::class)
class PeoplePagerFragment : Hilt_PeoplePagerFragment(R.layout.fragment_people_pager) {
  @Inject
  lateinit var factory: PeopleViewModel.Factory
  @Inject
  lateinit var appRouter: AppRouter

  private val args by navArgs<EventFragmentArgs>()

  private val viewModel: PeopleViewModel by viewModels {
    savedStateProvider { factory.create(it, args.eventId) }
  }

  private val binding by viewBinding(FragmentPeoplePagerBinding::bind)
  /**
   * Shared by both picker navigations so they use the same default enter, exit and pop animations.
   */
  private val navOptions = NavOptions.Builder()
    .setEnterAnim(R.anim.nav_default_enter_anim)
    .setExitAnim(R.anim.nav_default_exit_anim)
    .setPopEnterAnim(R.anim.nav_default_pop_enter_anim)
    .setPopExitAnim(R.anim.nav_default_pop_exit_anim)
    .build()
  /**
   * Last tag selection received from the view model; it is handed to the tags route so the picker
   * opens with the current tags.
   */
  private var previousTags = emptyList<Int>()
  private var previousCompanies = emptyList<Int>()

  /**
   * Makes the first expandFilter value snap into place instead of animating, so a recreated view
   * does not replay an expand or collapse animation.
   */
  private var firstFilterToggle = true

  // Cancels the running filter animation before starting and tracking the new one.
  private var filterAnim: Animator? = null
    set(value) {
      field?.cancel()
      value?.let {
        addRunningAnimation(it)
        it.start()
      }
      field = value
    }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Reset here because the fragment instance can outlive its view, and each new view must take
    // its first filter state without animation.
    firstFilterToggle = true
    // skipInitialValue keeps setup from sending the current text. The debounce sends only settled
    // input: typing "ann" within 250 ms makes a single updateQuery("ann") call.
    binding.peopleHeader.searchView.queryTextChanges()
      .skipInitialValue()
      .map { it.toString() }
      .debounce(250)
      .onEach { viewModel.updateQuery(it) }
      .launchIn(viewLifecycleOwner.lifecycleScope)

    // The adapter starts with no tabs and gets its list from the tabs observer below; until then
    // the pager has zero pages.
    val pages = Pager()
    binding.peoplePager.adapter = pages

    // Titles are read from pages.tabs by position, so they follow whatever list the adapter
    // currently holds.
    TabLayoutMediator(
      binding.peopleTabs,
      binding.peoplePager
    ) { tab, position -> tab.setText(pages.tabs[position].title) }.attach()

    // Returns true for every menu item, so clicks are consumed even when the item is not the
    // filter action.
    binding.peopleHeader.setOnMenuItemClickListener {
      if (it.itemId == R.id.action_filter) viewModel.toggleExtraFilters()
      true
    }

    binding.peopleFilterClear
      .clicks()
      .onEach { viewModel.clear() }
      .launchIn(viewLifecycleOwner.lifecycleScope)
    binding.peopleFilterCompany
      .clicks()
      .onEach { displayCompaniesList() }
      .launchIn(viewLifecycleOwner.lifecycleScope)
    binding.peopleFilterTags
      .clicks()
      .onEach { displayTags() }
      .launchIn(viewLifecycleOwner.lifecycleScope)

    binding.peopleFilterSort
      .clicks()
      .onEach { viewModel.toggleSortOrder() }
      .launchIn(viewLifecycleOwner.lifecycleScope)

    // Scroll events fire many times per swipe; mapping to position and dropping repeats reports
    // each page change once.
    binding.peoplePager.pageScrollEvents()
      .map { it.position }
      .distinctUntilChanged()
      .onEach { viewModel.updateSelectedTab(it) }
      .launchIn(viewLifecycleOwner.lifecycleScope)

    // Each state slice drops nulls and unchanged values, and it is observed through LiveData bound
    // to the view lifecycle, so callbacks stop when the view is destroyed.
    viewModel.watchStateValue { it.selectedCompanies }
      .filterNotNull()
      .distinctUntilChanged()
      .asLiveData()
      .observe(viewLifecycleOwner, ::setCompanyCount)

    viewModel.watchStateValue { it.selectedTags }
      .filterNotNull()
      .distinctUntilChanged()
      .asLiveData()
      .observe(viewLifecycleOwner, ::setTagCount)

    // The adapter setter ignores an equal list, so re-emitting the same tabs does not rebuild the
    // pages.
    viewModel.watchStateValue { it.tabs }
      .filterNotNull()
      .distinctUntilChanged()
      .asLiveData()
      .observe(viewLifecycleOwner) { tabs ->
        pages.tabs = tabs

      }

    viewModel.watchStateValue { it.enableExtraFilters }
      .filterNotNull()
      .distinctUntilChanged()
      .asLiveData()
      .observe(viewLifecycleOwner, ::setEnabledExtraFilters)

    viewModel.watchStateValue { it.expandFilter }
      .filterNotNull()
      .distinctUntilChanged()
      .asLiveData()
      .observe(viewLifecycleOwner, ::setExpandFilters)

    viewModel.watchStateValue { it.sortOrder }
      .filterNotNull()
      .distinctUntilChanged()
      .asLiveData()
      .observe(viewLifecycleOwner) { sort ->
        binding.peopleFilterSort.setIconResource(sort.icon)
      }

    // No distinctUntilChanged here; repeated or echoed positions are filtered by the guard inside
    // setPageState.
    viewModel.state
      .mapNotNull { it.selectedTab }
      .onEach { setPageState(it) }
      .launchIn(viewLifecycleOwner.lifecycleScope)
  }

  private fun setEnabledExtraFilters(enableExtraFilters: Boolean) {
    binding.peopleHeader.menu.findItem(R.id.action_filter).isVisible = enableExtraFilters
  }

  /**
   * The first call only sets visibility; later calls animate, and assigning filterAnim cancels any
   * animation still running.
   */
  private fun setExpandFilters(expandFilter: Boolean) {
    if (firstFilterToggle) {
      firstFilterToggle = false
      binding.peopleFilter.isVisible = expandFilter
    } else {
      filterAnim = if (expandFilter) binding.peopleFilter.expand() else binding.peopleFilter.collapse()
    }
  }

  /**
   * The listener is registered before navigating so the chosen tags reach viewModel.updateTags
   * when the picker returns.
   */
  private fun displayTags() {
    AppResults.AddTags.listen(getEventFragment(), viewModel::updateTags)
    findNavController().navigate(
      appRouter.addTagsRoute(previousTags),
      navOptions
    )
  }

  /**
   * Same pattern as displayTags, but the route gets only the eventId and not the current company
   * selection.
   */
  private fun displayCompaniesList() {
    AppResults.AddCompany.listen(getEventFragment(), viewModel::updateCompany)
    findNavController().navigate(
      appRouter.addCompaniesListRoute(args.eventId),
      navOptions
    )
  }

  private fun setPageState(position: Int) {
    // Only jumps when the pager is idle and on a different page. This keeps a
    // user swipe from being overridden, and the position echoed back from updateSelectedTab does
    // nothing.
    if (binding.peoplePager.run { currentItem != position && scrollState == ViewPager2.SCROLL_STATE_IDLE }) {
      // A jump made before layout may not take effect, so an unlaid or dirty pager defers it to
      // its next layout pass.
      binding.peoplePager.let { pager ->
        if (ViewCompat.isLaidOut(pager) && !pager.isLayoutRequested) {
          pager.setCurrentItem(position, false)
        } else {
          pager.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                view: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
              // The listener removes itself first, so the deferred jump runs once and does not
              // repeat on later layouts.
              view.removeOnLayoutChangeListener(this)
              binding.peoplePager.setCurrentItem(position, false)
            }
          })
        }
      }

    }
  }

  /**
   * An empty selection gets a transparent stroke and no badge; a non-empty one gets the parsed
   * stroke color and a count badge.
   */
  private fun setCompanyCount(companies: List<Int>) {
    previousCompanies = companies
    binding.peopleFilterCompany.apply {
      strokeColor =
        ColorStateList.valueOf(if (companies.isEmpty()) Color.TRANSPARENT else Color.parseColor("#1f29ec"))
      icon = counterDrawable(companies.size)
    }
  }

  private fun setTagCount(tags: List<Int>) {
    previousTags = tags

    binding.peopleFilterTags.apply {
      strokeColor =
        ColorStateList.valueOf(if (tags.isEmpty()) Color.TRANSPARENT else Color.parseColor("#1f29ec"))

      icon = counterDrawable(tags.size)
    }
  }

  /**
   * Lazy and shared by both buttons, so the builder is created once and only when a badge is first
   * drawn.
   */
  private val counterDrawableBuilder by lazy {
    TextDrawable.builder()
      .beginConfig()
      .bold()
      .endConfig()
      .round()
  }

  /**
   * Zero gives a null icon, which removes the badge; a count of 3 gives a round drawable with bold
   * white "3".
   */
  private fun counterDrawable(count: Int): Drawable? {
    return if (count == 0) null
    else counterDrawableBuilder.build(count.toString(), Color.WHITE)
  }

  inner class Pager : FragmentStateAdapter(this@PeoplePagerFragment) {
    var tabs: List<PeopleContract.Tab> = listOf()
      set(value) {
        // The equality check avoids notifyDataSetChanged, which would make every page rebind when
        // the list has not changed.
        if (field != value) {
          field = value
          notifyDataSetChanged()
        }
      }

    override fun getItemCount(): Int = tabs.size

    /**
     * Each page gets this fragment's nav arguments, so it receives the same eventId.
     */
    override fun createFragment(position: Int): Fragment {
      return tabs[position].content().apply {
        arguments = args.toBundle()
      }
    }
  }
}
