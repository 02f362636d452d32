/*
 * Shows a bottom sheet for an event with two menus of navigation items and a header for the
 * current profile. Both menus use the same item binder, and their clicks merge into one handler.
 * That handler either switches a tab through the shared EventViewModel and dismisses the sheet, or
 * navigates to another destination. The two menus and the profile come from that view model's
 * state. Each is collected on the view lifecycle scope and skipped while null, so collection stops
 * when the view is destroyed.
 */
package com.cs.feature.event

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.bumptech.glide.Glide
import com.cs.api.event.livestream.LiveStreamableType
import com.cs.db.event.EventType
import com.cs.feature.event.databinding.FragmentNavigationBottomSheetBinding
import com.cs.feature.event.databinding.ItemActivityBinding
import com.cs.ui.CSBottomSheetDialogFragment
import com.cs.ui.ext.getDrawableCompat
import com.cs.ui.ext.safeNavigate
import com.cs.ui.recyclerview.adapter.SimpleListAdapter
import com.cs.ui.route.AppRouter
import com.cs.ui.route.Navigator
import com.cs.ui.route.NavigatorDirections
import com.cs.ui.theme.Theme
import com.cs.ui.view.ProfileDrawable
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import reactivecircus.flowbinding.android.view.clicks

@AndroidEntryPoint(CSBottomSheetDialogFragment::class)
class EventNavigationBottomSheetFragment :
    Hilt_EventNavigationBottomSheetFragment(R.layout.fragment_navigation_bottom_sheet) {

    @Inject
    lateinit var appRouter: AppRouter

    @Inject
    lateinit var navigator: Navigator

    /**
     * Themes are picked by a profile's colorId modulo the list size. For example, colorId 7 with
     * five themes selects themes[2].
     */
    @Inject
    lateinit var themes: List<@JvmSuppressWildcards Theme>

    /**
     * Read from this sheet's own arguments as EventFragmentArgs. Only eventId is used, to build
     * the routes in navigate.
     */
    private val args: EventFragmentArgs by navArgs()
    private val binding by viewBinding(FragmentNavigationBottomSheetBinding::bind)
    private val viewModel: EventViewModel by parentViewModel()

    /**
     * Each list gets its own adapter so the two lists can be submitted independently, while both
     * share bindItem for rendering.
     */
    private val eventAdapter =
        SimpleListAdapter(ItemActivityBinding::inflate, ::bindItem)
    private val profileAdapter =
        SimpleListAdapter(ItemActivityBinding::inflate, ::bindItem)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.eventOptions.adapter = eventAdapter
        binding.profileOptions.adapter = profileAdapter

        // setup clicks
        binding.profileClose.clicks()
            .onEach { dismiss() }
            .launchIn(viewLifecycleOwner.lifecycleScope)
        // Tapping the profile header opens the route for the current profile and leaves the
        // sheet's dismissal to navigation.
        binding.profilebg.clicks()
            .onEach { findNavController().safeNavigate(appRouter.currentProfileRoute()) }
            .launchIn(viewLifecycleOwner.lifecycleScope)
        // The clicks of both adapters feed one stream, so an item is handled the same way
        // whichever list it sits in.
        merge(eventAdapter.clicks, profileAdapter.clicks)
            .map { it.model }
            .onEach(::navigate)
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // setup subscriptions
        viewModel.watchStateValue { it.eventNavigationList }
            .filterNotNull()
            .onEach { eventAdapter.submitList(it) }
            .launchIn(viewLifecycleOwner.lifecycleScope)
        viewModel.watchStateValue { it.profileNavigationList }
            .filterNotNull()
            .onEach { profileAdapter.submitList(it) }
            .launchIn(viewLifecycleOwner.lifecycleScope)
        // Each new profile sets the name and reloads the icon. The generated ProfileDrawable is
        // built before Glide loads, because it is needed on both branches.
        viewModel.watchStateValue { it.profile }
            .filterNotNull()
            .onEach { profile ->
                binding.profileName.setText(profile.firstName)
                Glide.with(this).apply {
                    // The theme's base value colours the generated drawable.
                    val theme = themes[profile.colorId % themes.size]
                    val drawable = ProfileDrawable(profile, theme.base, requireContext())
                    // SVG icons are not loaded, the generated profile drawable is shown instead
                    if (profile.image?.endsWith(".svg") == true) {
                        load(drawable).centerInside().into(binding.profileIcon)
                    } else {
                        // The remote image is tried first. If it fails, the error request shows
                        // the same generated drawable, centered.
                        load(profile.image).error(
                            load(drawable).centerInside()
                        ).into(binding.profileIcon)
                    }
                }

            }
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }

    /**
     * Tab items change the parent's selected tab and then dismiss the sheet. State loss is allowed
     * on that dismiss, so it doesn't fail after state has been saved. Route items navigate without
     * dismissing. Items with no branch are ignored.
     */
    private fun navigate(navItem: EventNavigationItem) {
        when (navItem) {
            EventNavigationItem.Activity -> {
                viewModel.selectTab(R.id.tab_home)
                dismissAllowingStateLoss()
            }
            EventNavigationItem.Agenda -> {
                viewModel.selectTab(R.id.tab_agenda)
                dismissAllowingStateLoss()
            }
            EventNavigationItem.Connections -> {
                viewModel.selectTab(R.id.tab_connections)
                dismissAllowingStateLoss()
            }
            EventNavigationItem.Meetings -> {
                // Meetings opens the agenda tab, with 1 passed as the extra argument that the
                // other tab items leave out.
                viewModel.selectTab(R.id.tab_agenda, 1)
                dismissAllowingStateLoss()
            }
            EventNavigationItem.Livestreams -> findNavController().safeNavigate(
                appRouter.livestreamListRoute(args.eventId, LiveStreamableType.Event)
            )
            EventNavigationItem.Details -> findNavController().safeNavigate(
                EventFragmentDirections.actionEventFragmentToDescriptionFragment(args.eventId)
            )
            EventNavigationItem.Directions -> {
                // Directions are handled entirely by the view model, and the sheet stays open.
                viewModel.navigateToDirections()
            }
            EventNavigationItem.Support -> findNavController().safeNavigate(
                EventFragmentDirections.actionEventFragmentToSupportFragment(args.eventId)
            )
            EventNavigationItem.Companies -> findNavController().safeNavigate(
                appRouter.companiesListRoute(args.eventId)
            )
            EventNavigationItem.Bulletins -> findNavController().safeNavigate(
                appRouter.bulletinBoardRoute(args.eventId)
            )
            EventNavigationItem.Notes -> findNavController().safeNavigate(
                appRouter.eventNoteRoute(args.eventId)
            )
            EventNavigationItem.Dashboard -> navigator.send(NavigatorDirections.Dashboard)
            // Going to the public event list pops event_graph inclusively, so pressing back does
            // not return into this event.
            EventNavigationItem.AllEvents -> findNavController().safeNavigate(
                appRouter.eventListRoute(EventType.Public),
                navOptions = NavOptions.Builder()
                    .setPopUpTo(R.id.event_graph, true)
                    .setEnterAnim(com.cs.ui.R.anim.nav_default_enter_anim)
                    .setExitAnim(com.cs.ui.R.anim.nav_default_exit_anim)
                    .setPopEnterAnim(com.cs.ui.R.anim.nav_default_pop_enter_anim)
                    .setPopExitAnim(com.cs.ui.R.anim.nav_default_pop_exit_anim)
                    .build())
            else -> Unit
        }
    }

    /**
     * Fills one row from the item's background, icon and title resources. The icon is fetched with
     * Color.WHITE passed to getDrawableCompat.
     */
    private fun bindItem(itemBinding: ItemActivityBinding, item: EventNavigationItem) {
        itemBinding.apply {
            itemBackground.setBackgroundResource(item.bg)
            itemIcon.setImageDrawable(requireContext().getDrawableCompat(item.icon, Color.WHITE))
            itemText.setText(item.title)
        }
    }
}
