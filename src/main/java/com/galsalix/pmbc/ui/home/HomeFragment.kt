/*
 * Runs the home screen: login and sign-up clicks go straight to the app router, while the view
 * model drives the rest through its state and events. Content visibility follows the state's
 * contentVisible value. A ToLanding event plays a circular reveal of the first landing page's
 * background and navigates to the landing route once the animation ends. A ToSession event
 * navigates to the dashboard, or to the notification route when a notification is present. Each
 * collection is tied to the view lifecycle, so it stops when the view is destroyed.
 */
package com.galsalix.pmbc.ui.home

import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavOptions
import androidx.navigation.fragment.navArgs
import com.cs.feature.login.landing.LandingContract
import com.cs.ui.CSFragment
import com.cs.ui.ext.circularReveal
import com.cs.ui.ext.makeStatusBarTransparent
import com.cs.ui.ext.savedViewModel
import com.cs.ui.route.AppRouter
import com.galsalix.pmbc.AppGraphArgs
import com.galsalix.pmbc.R
import com.galsalix.pmbc.databinding.FragmentHomeBinding
import com.galsalix.pmbc.services.notifications.NotificationArgs
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import reactivecircus.flowbinding.android.view.clicks

@AndroidEntryPoint(CSFragment::class)
class HomeFragment : Hilt_HomeFragment(R.layout.fragment_home) {

    @Inject
    lateinit var factory: HomeViewModel.Factory
    private val viewModel: HomeViewModel by savedViewModel { factory.create(it) }
    private val binding by viewBinding(FragmentHomeBinding::bind)
    private val args by navArgs<AppGraphArgs>()

    @Inject
    lateinit var appRouter: AppRouter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        makeStatusBarTransparent()

        binding.homeLogin.clicks()
            .onEach { appRouter.send { loginRoute() } }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        binding.homeSignUp.clicks()
            .onEach { appRouter.send { signUpRoute() } }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // filterNotNull drops states that have no value yet. distinctUntilChanged stops repeated
        // equal values from setting visibility again.
        viewModel.watchStateValue { state: HomeState -> state.contentVisible }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) { contentVisible ->
                binding.homeContent.isVisible = contentVisible
            }

        // The same events flow is filtered twice by type, so each subtype gets its own observer.
        viewModel.events.filterIsInstance<HomeEvent.ToLanding>()
            .asLiveData()
            .observe(viewLifecycleOwner) { event -> toLanding(event.pages) }

        viewModel.events.filterIsInstance<HomeEvent.ToSession>()
            .asLiveData()
            .observe(viewLifecycleOwner) { event -> toSession(event.notification) }
    }

    private fun toLanding(pages: List<LandingContract.Page>) {
        // pages.first() below throws on an empty list, so the event must carry at least one page.
        binding.homeReveal.apply {
            // The reveal needs the measured size of the root view, so wait for layout if necessary
            if (!isLaidOut || isLayoutRequested) {
                addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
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
                        // Removing the listener first makes the reveal run once, on the first
                        // layout pass, not on every later relayout.
                        view.removeOnLayoutChangeListener(this)
                        // The high elevation is meant to draw the reveal image above its sibling
                        // views while it expands.
                        ViewCompat.setElevation(binding.homeReveal, 99f)
                        binding.homeReveal.setImageResource(pages.first().background)
                        requireView().apply {
                            val width = measuredWidth
                            val height = measuredHeight
                            // The larger side is used as the end radius, and that always covers
                            // the screen from its centre. For a 1080x1920 view, the centre is
                            // (540, 960) and the radius is 1920, which is more than the 1101
                            // half-diagonal.
                            val maxRadius = width.coerceAtLeast(height).toFloat()
                            val animator = binding.homeReveal.circularReveal(
                                x = width / 2,
                                y = height / 2,
                                startRadius = 0F,
                                endRadius = maxRadius,
                                onAnimationEnd = { appRouter.send(appRouter.landingRoute(pages), navOptions) }
                            )
                            if (animator != null) {
                                addRunningAnimation(animator)
                                animator.start()
                            }
                        }
                    }
                })
            } else {
                ViewCompat.setElevation(binding.homeReveal, 99f)
                binding.homeReveal.setImageResource(pages.first().background)
                requireView().apply {
                    val width = measuredWidth
                    val height = measuredHeight
                    val maxRadius = width.coerceAtLeast(height).toFloat()
                    val animator = binding.homeReveal.circularReveal(
                        x = width / 2,
                        y = height / 2,
                        startRadius = 0F,
                        endRadius = maxRadius,
                        onAnimationEnd = { appRouter.send(appRouter.landingRoute(pages), navOptions) }
                    )
                    if (animator != null) {
                        addRunningAnimation(animator)
                        animator.start()
                    }
                }
            }
            // This runs at once in both branches, even when the reveal itself waits for layout.
            isVisible = true
        }
        ViewCompat.setTransitionName(binding.homeReveal, "LandingBg")
    }

    private fun toSession(notification: NotificationArgs?) {
        val route =
            if (notification == null) appRouter.dashboardRoute() else appRouter.notificationRoute(
                -1
            )
        appRouter.send(route, navOptions)
    }

    /**
     * setPopUpTo on app_graph with inclusive true pops the whole graph, this screen included, so
     * Back cannot return to home. These options are built when the fragment is constructed, before
     * any event can use them.
     */
    private val navOptions: NavOptions =
        NavOptions.Builder()
            .setEnterAnim(R.anim.nav_default_enter_anim)
            .setExitAnim(R.anim.nav_default_exit_anim)
            .setPopEnterAnim(R.anim.nav_default_pop_enter_anim)
            .setPopExitAnim(R.anim.nav_default_pop_exit_anim)
            .setPopUpTo(R.id.app_graph, true)
            .build()
}
