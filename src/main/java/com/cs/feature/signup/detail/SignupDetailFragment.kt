/*
 * Shows the signup detail steps as pages of a ViewPager2 and moves between them only when the view
 * model's state step changes, never by swiping. Clicks on the Next button are sent to the view
 * model, and a Success event navigates to the company signup fork. The theme index in the state
 * picks a theme from the injected list. The background then changes with a circular reveal, drawn
 * under a screenshot of the old background. All collection is tied to viewLifecycleOwner, so it
 * stops with the view.
 */
package com.cs.feature.signup.detail

import android.animation.Animator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.View
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.cs.feature.signup.R
import com.cs.feature.signup.databinding.FragmentSignupDetailsBinding
import com.cs.feature.signup.detail.step.SignupDetailBioStepFragment
import com.cs.feature.signup.detail.step.SignupDetailPhoneStepFragment
import com.cs.feature.signup.detail.step.SignupDetailProfileStepFragment
import com.cs.ui.CSFragment
import com.cs.ui.ext.circularReveal
import com.cs.ui.ext.savedViewModel
import com.cs.ui.theme.Theme
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlin.math.hypot
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import reactivecircus.flowbinding.android.view.clicks

/**
 Hosts the ViewPager for the different signup detail steps
 */
@AndroidEntryPoint(CSFragment::class)
class SignupDetailFragment : Hilt_SignupDetailFragment(R.layout.fragment_signup_details) {
    private val binding by viewBinding(FragmentSignupDetailsBinding::bind)

    @Inject
    lateinit var themes: List<@JvmSuppressWildcards Theme>

    @Inject
    lateinit var factory: SignupDetailViewModel.Factory
    /**
     * The view model is built by the injected factory, so the factory must be set before the view
     * model is first read in onViewCreated.
     */
    private val viewModel: SignupDetailViewModel by savedViewModel { factory.create(it) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.events.filterIsInstance<SignupDetailEvent.Success>().asLiveData().observe(viewLifecycleOwner) {
            findNavController().navigate(SignupDetailFragmentDirections.actionDetailsSignupFragmentToCompanySignUpFork())
        }

        binding.signupDetailsSteps.apply {
            adapter = PagerAdapter()
            // Swiping is off, so the shown page changes only through the step observer below.
            isUserInputEnabled = false
        }

        binding.signupDetailsButtonsNext.clicks()
                .onEach { viewModel.next() }
                .launchIn(viewLifecycleOwner.lifecycleScope)

        // distinctUntilChanged stops state emissions that repeat the same theme from restarting
        // the reveal.
        viewModel.watchStateValue { it.theme }
                .filterNotNull()
                .distinctUntilChanged()
                .asLiveData()
                .observe(viewLifecycleOwner, ::setTheme)

        viewModel.watchStateValue { it.step }
                .filterNotNull()
                .distinctUntilChanged()
                .asLiveData()
                .observe(viewLifecycleOwner) { binding.signupDetailsSteps.setCurrentItem(it.ordinal) }
    }

    /**
     * Assigning a value cancels any previous animator and starts the new one, so at most one
     * reveal runs.
     */
    private var themeAnimator: Animator? = null
        set(value) {
            field?.cancel()
            field = value
            field?.start()
        }

    override fun onDestroyView() {
        super.onDestroyView()

        // Stops a running reveal so it does not outlive the view it animates.
        themeAnimator?.cancel()
    }

    private fun setTheme(index: Int) {

        // The index must lie within themes, or the lookup throws.
        val theme = themes[index]

        val reveal = binding.signupDetailsBgReveal

        // a reveal is still running: it is finished at once, so this theme is revealed from there
        if (reveal.visibility == View.VISIBLE) themeAnimator?.end()

        // generate a screenshot of the current bg so it stays visible while the new one is revealed
        val bg = binding.signupDetailsBg
        // The reveal grows from the bottom centre of bg in parent coordinates. For a bg at (0,0)
        // sized 1080x1920, the centre is (540,1920).
        val x = bg.x + bg.measuredWidth / 2
        val y = bg.y + bg.measuredHeight
        val w = bg.measuredWidth
        val h = bg.measuredHeight
        // Before layout the measured size is 0, and createBitmap rejects a zero width or height, so
        // the new background is set without a reveal.
        if (w <= 0 || h <= 0) return bg.setBackgroundResource(theme.base)

        val screenshot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(screenshot)
        bg.draw(canvas)

        // The diagonal covers the farthest corner. For 1080x1920 it is about 2203, which is more
        // than the corner distance of about 1994.
        val dist = hypot(w.toFloat(), h.toFloat())

        // The new background is set at once but stays hidden behind the screenshot until the
        // circle reaches it.
        bg.setBackgroundResource(theme.base)

        themeAnimator = bg.circularReveal(
                x.toInt(),
                y.toInt(),
                0f,
                dist
        ) {
            // When the reveal ends, the screenshot is hidden so the new background shows fully.
            reveal.visibility = View.INVISIBLE
        }

        reveal.setImageBitmap(screenshot)
        reveal.visibility = View.VISIBLE
    }

    private inner class PagerAdapter() : FragmentStateAdapter(this@SignupDetailFragment) {
        /**
         * The order of the enum values fixes both the page order and the ordinal used by
         * setCurrentItem.
         */
        private val steps = SignupDetailStep.values()

        override fun getItemCount() = steps.size

        override fun createFragment(position: Int): CSFragment {
            val step = steps[position]
            // The when must cover every step, so a new step value needs a fragment here.
            return when (step) {
                SignupDetailStep.Profile -> SignupDetailProfileStepFragment()
                SignupDetailStep.Bio -> SignupDetailBioStepFragment()
                SignupDetailStep.Phone -> SignupDetailPhoneStepFragment()
            }
        }
    }
}
