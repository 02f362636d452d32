/*
 * Shows a landing screen with a pager of onboarding pages that the user cannot swipe, and animates
 * a two-layer background and a guideline-set height as the view model's current page changes. The
 * view model's curPage state moves the pager, and the pager's page-change callback starts a
 * background crossfade and resize. The ToSession and AddTeam events navigate away.
 * transitionAnimation holds one animation at a time, and currentPercent tracks the guideline so
 * each resize starts from where the last one left off.
 */
package com.cs.feature.login.landing

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.viewModels
import androidx.lifecycle.asLiveData
import androidx.navigation.fragment.navArgs
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.cs.data.Config
import com.cs.feature.login.landing.tags.LandingTagsFragment
import com.cs.feature.login.landing.terms.TermsFragment
import com.cs.feature.login.landing.update.UpdatePromptFragment
import com.cs.feature.login.login.R
import com.cs.feature.login.login.databinding.FragmentLandingBinding
import com.cs.feature.toSession
import com.cs.feature.toTeams
import com.cs.ui.CSFragment
import com.cs.ui.ext.getDrawableCompat
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull

@AndroidEntryPoint(CSFragment::class)
class LandingFragment : Hilt_LandingFragment(R.layout.fragment_landing) {

    @Inject
    lateinit var config: Config

    @Inject
    lateinit var viewModelFactory: LandingViewModel.Factory

    private val viewModel: LandingViewModel by viewModels { viewModelFactory.create(this) }
    private val binding by viewBinding(FragmentLandingBinding::bind)
    private val args: LandingFragmentArgs by navArgs()

    // Pages come from the query string, then the args array, and otherwise every page
    internal val pages: List<LandingContract.Page> by lazy {
        // Indexes are sorted, so the enum's order wins over the order given, and indexes past the
        // end clamp to the last page: with three pages, "5,0" gives pages 0 and 2. A non-numeric
        // entry makes toInt throw.
        val pages = LandingContract.Page.values()
        ((args.pagesQuery?.split(",")?.map(String::toInt)?.toIntArray() ?: args.pages)
            ?.sorted()
            ?.map { pages[minOf(it, pages.size - 1)] }

            ?: LandingContract.Page.values().toMutableList()
                .also {
                    // Only the default full list drops TeamsUpdate outside the container app;
                    // explicitly passed indexes can still select it.
                    if (!config.isContainerApp)
                        it.remove(LandingContract.Page.TeamsUpdate)
                })
    }

    /**
     * Assigning a new animation cancels the previous one first, so a resize and a crossfade never
     * fight over the same views; null just cancels.
     */
    private var transitionAnimation: Animator? = null
        set(value) {
            field?.cancel()
            field = value
            value?.let {
                addRunningAnimation(it)
                it.start()
            }
        }

    /**
     * Starts at 1f, and each write moves the guideline, so the resize animator's updates reflow
     * the layout directly.
     */
    private var currentPercent = 1f
        set(value) {
            field = value
            binding.guideline.setGuidelinePercent(value)
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Zeroes the top margin and consumes the insets, so child views receive none.
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            v.updateLayoutParams<ViewGroup.MarginLayoutParams> { topMargin = 0 }
            WindowInsetsCompat.CONSUMED
        }

        viewModel.events
            .filterIsInstance<LandingContract.Events.ToSession>()
            .asLiveData()
            .observe(viewLifecycleOwner) {
                requireActivity().window.statusBarColor = Color.BLACK
                toSession()
            }

        viewModel.events
            .filterIsInstance<LandingContract.Events.AddTeam>()
            .asLiveData()
            .observe(viewLifecycleOwner) { toTeams() }

        binding.landingPager.apply {
            adapter = Pager()
            // Swiping is off; only curPage from the view model changes the page.
            isUserInputEnabled = false
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    val page = pages[position]
                    transitionBetweenBackgrounds(
                        requireContext().getDrawableCompat(page.background)!!, page.height
                    )
                }
            }
            )
        }

        // distinctUntilChanged stops repeated emissions of the same index from restarting the
        // scroll and the animations.
        viewModel.watchStateValue { it.curPage }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) {
                val page = pages[it]
                binding.landingPager.setCurrentItem(it, true)

                // When the height differs, the front layer shows the new background at once and
                // only the height animates; an equal height leaves everything to the pager
                // callback.
                if (currentPercent != page.height) {
                    binding.background1.background = requireContext().getDrawableCompat(page.background)
                    ViewCompat.setTransitionName(binding.background1, "LandingBg")
                    transitionAnimation = resizeBg(page.height)
                }
            }
    }

    private fun transitionBetweenBackgrounds(newGradient: Drawable, height: Float) {
        // Throws if the view is gone, so no animation is built for a destroyed view.
        requireView()
        val (base, fade) = binding.background2 to binding.background1
        var animation: Animator? = null
        // Fades background2's alpha from 1 to 0 after a 250 ms delay, revealing background1
        // beneath it.
        ValueAnimator.ofFloat(1f, 0f).apply {
            addListener(
                swapListener(base, fade, newGradient)
            )
            addUpdateListener { base.alpha = it.animatedValue as Float }
            startDelay = 250
            animation = this
        }.addListener(hideOnEndListener(base))

        // A height change runs the fade and the resize together as one set, so both are cancelled
        // together by the next transition.
        if (currentPercent != height) {
            animation = AnimatorSet().apply { playTogether(animation!!, resizeBg(height)) }
        }

        transitionAnimation = animation
    }

    /**
     * Starts from currentPercent rather than the old page's height, so an interrupted resize
     * continues smoothly from the guideline's current position.
     */
    private fun resizeBg(newHeight: Float) =
        ValueAnimator.ofFloat(currentPercent, newHeight)
            .apply {
                addUpdateListener { currentPercent = it.animatedValue as Float }
                interpolator = AccelerateDecelerateInterpolator()
            }

    /**
     * Maps each position through pages, so the adapter follows the same filtered and sorted list
     * as the background logic.
     */
    inner class Pager : FragmentStateAdapter(this) {
        override fun getItemCount() = pages.size
        override fun createFragment(position: Int) =
            when (pages[position]) {
                LandingContract.Page.Terms -> TermsFragment()
                LandingContract.Page.TagsStep -> LandingTagsFragment()
                LandingContract.Page.TeamsUpdate -> UpdatePromptFragment()
            }
    }
}
