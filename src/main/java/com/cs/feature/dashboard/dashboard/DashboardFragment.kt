/*
 * Runs the dashboard screen: a two-column grid of dashboard items, a team switcher that drops down
 * over it, and navigation driven by view-model events. Clicks from the adapters and views are
 * collected as flows on the view lifecycle and forwarded to DashboardViewModel, which is shared
 * across the dashboard navigation graph. Its state slices and one-shot events come back as
 * LiveData observers that update the adapters, view visibility and the back stack. A team switch
 * with reveal snapshots the current content, swaps the logo and uncovers the content in a circular
 * reveal from the switcher button, while a short notification names the new team. The switcher,
 * team-switch and notification animators are handed to addRunningAnimation, and revealAnimator
 * keeps at most one team-switch animation alive at a time.
 */
package com.cs.feature.dashboard.dashboard

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.RotateDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup

import androidx.annotation.DrawableRes
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.hilt.navigation.fragment.hiltNavGraphViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.navOptions
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.cs.db.account.team.AccountTeam
import com.cs.feature.dashboard.R
import com.cs.feature.dashboard.databinding.FragmentDashboardBinding
import com.cs.feature.dashboard.databinding.ItemPublicationBinding
import com.cs.ui.CSFragment
import com.cs.ui.setUIState
import com.cs.ui.ext.circularReveal
import com.cs.ui.ext.collapse
import com.cs.ui.ext.convertDpToPixel
import com.cs.ui.ext.expand
import com.cs.ui.ext.fadeIn
import com.cs.ui.ext.fadeOut
import com.cs.ui.ext.glide.loadTeamIcon
import com.cs.ui.ext.safeNavigate
import com.cs.ui.ext.toWebsite
import com.cs.ui.recyclerview.SpaceItemDecoration
import com.cs.ui.recyclerview.adapter.SimpleListAdapter
import com.cs.ui.route.AppRouter
import com.cs.ui.theme.Theme
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.withContext

import reactivecircus.flowbinding.android.view.clicks

/**
 * Hilt generates Hilt_DashboardFragment as a subclass of CSFragment, so this class is a CSFragment
 * with injection added; appRouter and themes are injected when the fragment attaches, before
 * onViewCreated reads them.
 */
@AndroidEntryPoint(CSFragment::class)
internal class DashboardFragment : Hilt_DashboardFragment(R.layout.fragment_dashboard) {

    /**
     * Spaces grid cells so that both outer edges and the gap between the two columns come out
     * equal. Position 0 spans both columns and gets the full space on each side. After it, odd
     * positions fall in the left column and even ones in the right, each taking half the space on
     * its inner side. At density 2.0, space is 16 px: position 1 gets left 16 and right 8, and
     * position 2 gets left 8 and right 16. That gives 16 px at each edge, 8 + 8 = 16 px between
     * columns, and 16 px between rows. The parity rule holds only while the first item spans both
     * columns.
     */
    private inner class ItemDecoration : RecyclerView.ItemDecoration() {
        /**
         * Eight dp converted to whole pixels once, when the decoration is built; reading resources
         * needs an attached fragment, which holds because it is created in onViewCreated.
         */
        val space = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            when (parent.getChildLayoutPosition(view)) {
                0 -> outRect.set(space, space / 2, space, space / 2)
                else -> when {
                    parent.getChildLayoutPosition(view) % 2 == 0 -> outRect.set(space / 2, space / 2, space, space / 2)
                    else -> outRect.set(space, space / 2, space / 2, space / 2)
                }
            }
        }
    }

    private val binding by viewBinding(FragmentDashboardBinding::bind)

    @Inject
    lateinit var appRouter: AppRouter

    /**
     * Holds the current team-switch animation. A new value first cancels the previous one, so two
     * switches never animate the same content, and is then registered with addRunningAnimation;
     * assigning null only cancels. Cancelling a running Animator also fires its end listeners, so
     * a cancelled switch still restores the list's item animator.
     */
    private var revealAnimator: Animator? = null
        set(value) {
            revealAnimator?.cancel()
            value?.run { addRunningAnimation(this) }
            field = value
        }

    /**
     * JvmSuppressWildcards keeps the Java type as List<Theme> rather than List<? extends Theme>,
     * so Dagger can match the binding; the whole list goes to the dashboard adapter.
     */
    @Inject
    lateinit var themes: List<@JvmSuppressWildcards Theme>

    /**
     * Scoped to the dashboard navigation graph, so destinations in that graph share one view
     * model, and its state survives this fragment's view being destroyed and recreated.
     */
    private val viewModel: DashboardViewModel by hiltNavGraphViewModels(R.id.dashboard_graph)

    /**
     * Both adapters are lazy fields on the fragment, not on the view, so they outlive a view
     * recreation and are reattached to the new RecyclerViews in onViewCreated.
     */
    private val dashboardAdapter by lazy { DashboardAdapter(themes, lifecycleScope) }
    private val publicationAdapter by lazy { SimpleListAdapter(ItemPublicationBinding::inflate, ::bindPublication) }
    /**
     * Fade transitions shared by the profile, company and add-company routes.
     */
    private val defaultNavOptions = navOptions {
        anim {
            enter = R.anim.nav_fade_enter
            exit = R.anim.nav_fade_exit
            popEnter = R.anim.nav_fade_pop_enter
            popExit = R.anim.nav_fade_pop_exit
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Requested on every view creation, including a return from the back stack; the results
        // arrive through the items state observed below.
        viewModel.loadItems()
        binding.switcher.publicationSwitcherList.apply {
            adapter = publicationAdapter
            // With nested scrolling off, scrolls in this list are not handed to a nested-scrolling
            // parent.
            isNestedScrollingEnabled = false
            addItemDecoration(SpaceItemDecoration(1, requireContext()))
        }

        binding.dashboardList.apply {
            adapter = dashboardAdapter
            addItemDecoration(ItemDecoration())
            layoutManager = GridLayoutManager(requireContext(), 2).apply {
                // The first item spans both columns
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int = if (position == 0) 2 else 1
                }
            }
        }

        // Each click flow is collected in the view lifecycle scope, so every collector stops when
        // the view is destroyed and is set up again with the next view.
        publicationAdapter.clicks
            .onEach {
                viewModel.selectTeam(it.model.team)
            }.launchIn(viewLifecycleOwner.lifecycleScope)

        dashboardAdapter.selections
            .onEach {
                // Items that carry a background drawable first play a circular reveal from the
                // touch point and report the selection only from the reveal's completion callback;
                // items without one report it at once.
                when (it.background) {
                    null -> viewModel.itemSelected(it.item)
                    else -> navigationReveal(it.background, it.x.toInt(), it.y.toInt()) {
                        viewModel.itemSelected(it.item)
                    }
                }
            }.launchIn(viewLifecycleOwner.lifecycleScope)

        // Chat and the full team list keep the dashboard on the back stack: popUpTo with inclusive
        // false removes only the entries above it, so Back from those screens lands here.
        binding.dashboardChat.clicks()
            .onEach {
                findNavController().navigate(
                    appRouter.chatChannelRoute("messaging"),
                    navOptions {
                        popUpTo(R.id.dashboardFragment) { inclusive = false }
                        anim {
                            enter = R.anim.nav_default_enter_anim
                            exit = R.anim.nav_default_exit_anim
                            popEnter = R.anim.nav_default_pop_enter_anim
                            popExit = R.anim.nav_default_pop_exit_anim
                        }
                    }
                )
            }.launchIn(viewLifecycleOwner.lifecycleScope)

        binding.dashboardPublicationSwitcherButton.clicks()
            .onEach {
                toggleSwitcher()
            }.launchIn(viewLifecycleOwner.lifecycleScope)

        binding.dashboardPublicationSwitcherBg.clicks()
            .onEach {
                closeSwitcher()
            }.launchIn(viewLifecycleOwner.lifecycleScope)

        binding.switcher.publicationSwitcherMore.clicks()
            .onEach {
                findNavController().navigate(appRouter.teamsRoute(false), navOptions {
                    popUpTo(R.id.dashboardFragment) { inclusive = false }
                    anim {
                        enter = R.anim.nav_default_enter_anim
                        exit = R.anim.nav_default_exit_anim
                        popEnter = R.anim.nav_default_pop_enter_anim
                        popExit = R.anim.nav_default_pop_exit_anim
                    }
                })
            }.launchIn(viewLifecycleOwner.lifecycleScope)

        // Consumes clicks on the switcher content so they don't reach the background
        binding.dashboardPublicationSwitcherContent.clicks()
            .onEach { }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // Each state slice is forwarded only when it is non-null and differs from the last value,
        // so unrelated state changes don't resubmit lists or reset views. Bound to
        // viewLifecycleOwner as LiveData, updates arrive only while the view is started, and the
        // latest value is delivered again when it restarts.
        viewModel.watchStateValue { it.teams }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner, Observer {
                publicationAdapter.submitList(it)
            })

        viewModel.watchStateValue { it.items }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner, Observer {
                dashboardAdapter.submitList(it)
            })

        viewModel.watchStateValue { it.isSwitcherEnabled }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner, Observer {
                binding.dashboardPublicationSwitcherButton.isVisible = it
            })

        viewModel.watchStateValue { it.teamSwitcherState }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner, Observer {
                binding.switcher.dashboardPublicationSwitcher.setUIState(it)
            })


        // Each event type gets its own filtered observer; like the state, these are delivered only
        // while the view is started.
        viewModel.events.filterIsInstance<DashboardContract.Event.CurrentUser>()
            .asLiveData()
            .observe(
                viewLifecycleOwner,
                Observer {
                    findNavController().safeNavigate(appRouter.currentProfileRoute(), defaultNavOptions)
                }
            )

        viewModel.events.filterIsInstance<DashboardContract.Event.TeamSwitched>()
            .asLiveData()
            .observe(
                viewLifecycleOwner,
                Observer {
                    // A switch that asks for a reveal runs the full animated switch; otherwise
                    // only the logo is replaced, falling back to theme_logo when the brand logo
                    // fails to load.
                    when (it.triggerReveal) {
                        true -> switchPublication(it.team)
                        else -> Glide.with(this)
                            .load(it.team.team.brandLogoLarge)
                            .error(Glide.with(this).load(R.drawable.theme_logo))
                            .into(binding.dashboardCompanyLogo)
                    }
                }
            )

        viewModel.events.filterIsInstance<DashboardContract.Event.ToEvent>()
            .asLiveData()
            .observe(
                viewLifecycleOwner,
                Observer {
                    findNavController().safeNavigate(
                        appRouter.eventRoute(it.event.id),
                        navOptions {
                            anim {
                                enter = R.anim.nav_default_enter_anim
                                exit = R.anim.nav_default_exit_anim
                                popEnter = R.anim.nav_default_pop_enter_anim
                                popExit = R.anim.nav_default_pop_exit_anim
                            }
                        }
                    )
                }
            )

        viewModel.events.filterIsInstance<DashboardContract.Event.ToWebsite>()
            .asLiveData()
            .observe(
                viewLifecycleOwner,
                Observer {
                    toWebsite(it.website)
                }
            )

        viewModel.events.filterIsInstance<DashboardContract.Event.PromptForRegistration>()
            .asLiveData()
            .observe(
                viewLifecycleOwner,
                Observer {
                    findNavController().safeNavigate(DashboardFragmentDirections.actionDashboardFragmentToEventRegistrationFragment(it.event.id))
                }
            )

        viewModel.events.filterIsInstance<DashboardContract.Event.ToEvents>()
            .asLiveData()
            .observe(
                viewLifecycleOwner,
                Observer {
                    findNavController().safeNavigate(DashboardFragmentDirections.actionDashboardFragmentToEventsFragment(it.eventType))
                }
            )

        viewModel.events.filterIsInstance<DashboardContract.Event.ToCompany>()
            .asLiveData()
            .observe(
                viewLifecycleOwner,
                Observer {
                    toCompany(it.companyId, it.eventId)
                }
            )

        viewModel.events.filterIsInstance<DashboardContract.Event.AddCompany>()
            .asLiveData()
            .observe(
                viewLifecycleOwner,
                Observer {
                    toAddCompany()
                }
            )

        viewModel.events.filterIsInstance<DashboardContract.Event.ToRegistrations>()
            .asLiveData()
            .observe(
                viewLifecycleOwner,
                Observer {
                    findNavController().safeNavigate(DashboardFragmentDirections.actionDashboardFragmentToRegistrationsFragment())
                }
            )

        viewModel.events.filterIsInstance<DashboardContract.Event.ToLogin>()
            .asLiveData()
            .observe(
                viewLifecycleOwner,
                Observer {
                    toLogin()
                }
            )
    }

    /**
     * Shows the drawable in dashboardNavigationReveal through a circular reveal centred on (x, y),
     * then runs after, which here passes the selection to the view model. The end radius is the
     * longer side of the fragment view, e.g. 1920 px for a 1080 × 1920 view. When circularReveal
     * returns null, the safe call starts nothing.
     */
    private fun navigationReveal(@DrawableRes background: Int, x: Int, y: Int, after: () -> Unit) {
        val maxRevealRadius = requireView().run { width.coerceAtLeast(height) }.toFloat()
        binding.dashboardNavigationReveal.setImageResource(background)
        binding.dashboardNavigationReveal.circularReveal(x, y, 0f, maxRevealRadius, after)
            ?.start()
    }

    private fun toCompany(companyId: Int, eventId: Int?) {
        findNavController().safeNavigate(appRouter.companyRoute(companyId, eventId), defaultNavOptions)
    }

    private fun toAddCompany() {
        findNavController().safeNavigate(appRouter.addCompanyRoute(), defaultNavOptions)
    }

    /**
     * Login replaces the dashboard: popUpTo with inclusive true removes the dashboard entry as
     * well, so Back from login does not return here.
     */
    private fun toLogin() {
        findNavController().navigate(appRouter.loginRoute(), navOptions {
            popUpTo(R.id.dashboardFragment) { inclusive = true }
            anim {
                enter = R.anim.nav_fade_enter
                exit = R.anim.nav_fade_exit
                popEnter = R.anim.nav_fade_pop_enter
                popExit = R.anim.nav_fade_pop_exit
            }
        })
    }

    /**
     * Animated team switch. The list's item animator is switched off for the whole switch, so list
     * updates made during it are not animated under the reveal. It is put back when the animation
     * set ends, or at once when the snapshot has to be skipped. A second call while the snapshot
     * overlay is still visible returns immediately and leaves the running switch in charge.
     */
    private fun switchPublication(team: AccountTeam) {
        binding.dashboardList.itemAnimator = null
        if (binding.dashboardPublicationReveal.isVisible) {
            return
        }
        binding.dashboardContent.run content@{
            // The new logo goes into a custom target instead of the view, because the snapshot and
            // the reveal must start only once the drawable is ready.
            Glide.with(this)
                .load(team.team.brandLogoLarge)
                .error(Glide.with(this).load(R.drawable.theme_logo))
                .into(object : CustomTarget<Drawable>() {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        binding.dashboardPublicationReveal.run {
                            // Centre of the switcher button, from its x and y plus half its
                            // measured size; the reveal grows from this point.
                            val (switcherX, switcherY) = binding.dashboardPublicationSwitcherButton.run {
                                x + (measuredWidth / 2) to y + (measuredHeight / 2)
                            }
                            val (width, height) = this@content.measuredWidth to this@content.measuredHeight
                            // Bitmap.createBitmap throws for a zero width or height, which happens
                            // before the content has been laid out. In that case the animated
                            // switch is skipped: the new logo shows at once.
                            if (width <= 0 || height <= 0) {
                                binding.dashboardList.itemAnimator = DefaultItemAnimator()
                                binding.dashboardCompanyLogo.setImageDrawable(resource)
                                return
                            }
                            // Snapshot of the current content, covered by the reveal of the new one
                            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                            val canvas = Canvas(bitmap)
                            this@content.draw(canvas)
                            // The overlay holds the old look, frozen, while the logo in the real
                            // content is changed.
                            setImageBitmap(bitmap)
                            isVisible = true

                            // The diagonal reaches every corner from any centre inside the
                            // content; for 1080 × 1920 it is about 2203 px.
                            val maxRevealRadius = Math.hypot(width.toDouble(), height.toDouble()).toFloat()
                            // The switcher background and content are hidden at once rather than
                            // through closeSwitcher; only the button icon is animated back, by the
                            // animateToggle in the set below.
                            binding.dashboardPublicationSwitcherBg.isVisible = false
                            binding.dashboardPublicationSwitcherContent.isVisible = false
                            showPublicationSwitchNotification(team)
                            // The ready drawable is loaded back through Glide with fitCenter,
                            // which scales it to fit inside the logo view.
                            Glide.with(this@DashboardFragment).load(resource).fitCenter().into(binding.dashboardCompanyLogo)
                            revealAnimator = this@content.circularReveal(
                                switcherX.toInt(), switcherY.toInt(), 0f, maxRevealRadius
                            ) {
                                // Hiding the snapshot overlay at the end of the reveal also lets
                                // the next switch pass the isVisible check above.
                                binding.dashboardPublicationReveal.isVisible = false
                            }?.let { animator ->
                                AnimatorSet().also {
                                    it.addListener(object : AnimatorListenerAdapter() {
                                        override fun onAnimationEnd(animation: Animator) {
                                            binding.dashboardList.itemAnimator = DefaultItemAnimator()
                                        }
                                    })

                                    val animators = arrayOf(
                                        animator,
                                        animateToggle(
                                            flip = false,
                                        ).apply {
                                            // The icon turns back to level 0 starting 75 ms after
                                            // the reveal begins.
                                            startDelay = 75
                                        }
                                    )

                                    it.playTogether(*animators)
                                    it.start()
                                }
                            }
                        }
                    }

                    // Required by CustomTarget; this target keeps no drawable of its own to
                    // release.
                    override fun onLoadCleared(placeholder: Drawable?) {
                    }
                })
        }
    }

    /**
     * The background's visibility serves as the open/closed flag: gone means closed. Any pending
     * switch notification is dismissed first so it doesn't sit over the switcher while it opens or
     * closes.
     */
    private fun toggleSwitcher() {
        dismissPublicationNotification()
        if (binding.dashboardPublicationSwitcherBg.isGone) {
            openSwitcher()
        } else {
            closeSwitcher()
        }
    }

    /**
     * The background fade, the icon turn to level 0 and the 125 ms collapse run together,
     * mirroring openSwitcher.
     */
    private fun closeSwitcher() {
        AnimatorSet().apply {
            playTogether(
                binding.dashboardPublicationSwitcherBg.fadeOut(),
                animateToggle(false),
                binding.dashboardPublicationSwitcherContent.collapse(125L)
            )
            start()
            addRunningAnimation(this)
        }
    }

    private fun openSwitcher() {
        AnimatorSet().apply {
            playTogether(
                binding.dashboardPublicationSwitcherBg.fadeIn(),
                animateToggle(true),
                binding.dashboardPublicationSwitcherContent.expand(125L)
            )
            start()
            addRunningAnimation(this)
        }
    }

    /**
     * Builds, without starting, an animator that moves the switcher icon's RotateDrawable level
     * from its current value to 10000 when flip is true, or to 0 otherwise. RotateDrawable maps
     * levels 0 to 10000 linearly onto its from and to degrees. Starting from the current level
     * lets a reversal part-way through continue from the icon's present angle. The button icon
     * must be a RotateDrawable, or the cast throws.
     */
    private fun animateToggle(flip: Boolean): Animator {
        val levelTo = if (flip) {
            10_000
        } else {
            0
        }
        val icon = binding.dashboardPublicationSwitcherButton.icon as RotateDrawable
        return ObjectAnimator.ofInt(icon, "level", icon.level, levelTo)
    }

    /**
     * Binds one team row: the name as title, the subdomain (or team_default_subdomain when it is
     * null) formatted into team_subdomain, an active marker when isActive is set, and the team
     * icon through loadTeamIcon.
     */
    private fun bindPublication(view: ItemPublicationBinding, item: DashboardContract.TeamItem) {
        with(view) {
            with(item.team) {
                itemPublicationTitle.text = team.name
                itemPublicationSubtitle.text = getString(R.string.team_subdomain, team.subdomain ?: getString(R.string.team_default_subdomain))
                itemPublicationActive.isVisible = item.isActive
                Glide.with(root).loadTeamIcon(this, requireContext()).into(itemPublicationIcon)
            }
        }
    }

    /**
     * Shows the switch notification naming the new team, 16 dp from the top with elevation 8, and
     * schedules its dismissal after three seconds. The left, right and bottom margins keep their
     * current values. Elevation and alpha are set again because dismissal animates the elevation
     * to 0 and fades the card.
     */
    private fun showPublicationSwitchNotification(team: AccountTeam): Unit = binding.notification.dashboardPublicationNotification.run {

        (layoutParams as CoordinatorLayout.LayoutParams).apply {
            setMargins(
                when (layoutParams) {
                    is ViewGroup.MarginLayoutParams -> (layoutParams as ViewGroup.MarginLayoutParams).leftMargin
                    else -> 0
                },
                requireContext().convertDpToPixel(16f).toInt(),
                rightMargin,
                bottomMargin,
            )
            // Reassigning layoutParams is what makes the view take the new margins and request a
            // layout.
            layoutParams = this
        }
        cardElevation = 8f
        isVisible = true
        alpha = 1f
        binding.notification.dashboardPublicationNotificationSubtitle.text = team.team.name

        // The wait runs in the view lifecycle scope, so leaving the screen within the three
        // seconds cancels it, and the dismissal never touches a destroyed view. If the switcher
        // button already dismissed the card, the later call finds it hidden once that animation
        // has ended and does nothing.
        viewLifecycleOwner.lifecycleScope.launchWhenCreated {
            withContext(Dispatchers.Unconfined) {
                delay(3_000L)
            }
            dismissPublicationNotification()
        }
    }

    /**
     * Slides the notification up by animating its top margin from the current value to 0, drops
     * its elevation and fades it, then hides it when the margin animation ends. Does nothing while
     * the card is already hidden.
     */
    private fun dismissPublicationNotification() {
        binding.notification.dashboardPublicationNotification.run {
            if (isVisible) {
                // No duration is set, so the ValueAnimator default of 300 ms applies; with 16 dp
                // at density 2.0 the margin runs from 32 px to 0.
                val marginAnimator = ValueAnimator.ofInt((layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0, 0).apply {
                    addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            this@run.isVisible = false
                        }
                    })
                    // Each frame writes the animated top margin back through layoutParams, which
                    // is what moves the card.
                    addUpdateListener {
                        (layoutParams as CoordinatorLayout.LayoutParams)
                            .apply {
                                setMargins(
                                    leftMargin,
                                    it.animatedValue as Int,
                                    rightMargin,
                                    bottomMargin,
                                )
                                layoutParams = this
                            }
                    }
                }
                val elevationAnimator = ValueAnimator.ofFloat(cardElevation, 0f).apply {
                    // A third of the margin duration, so with the 300 ms default the elevation
                    // reaches 0 after 100 ms, well before the slide finishes.
                    duration = marginAnimator.duration / 3
                    addUpdateListener {
                        cardElevation = it.animatedValue as Float
                    }
                }
                AnimatorSet().apply {
                    playTogether(
                        marginAnimator,
                        elevationAnimator,
                        this@run.fadeOut()
                    )
                    // Registered with addRunningAnimation before start, unlike the switcher sets,
                    // which register after starting.
                    addRunningAnimation(this)
                }.start()
            }
        }
    }
}
