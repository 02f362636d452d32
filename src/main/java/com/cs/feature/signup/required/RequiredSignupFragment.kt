/*
 * Runs a step-by-step sign-up screen in which a snapping RecyclerView shows the step items and a
 * view model owns the field values, the current position and the next-button state. Button clicks
 * and the adapter's input and submit events go into the view model. The view model's position,
 * button state and events come back to scroll the list, move the progress bar, close the screen or
 * show a success dialog. Each time scrolling settles on a new item, the snapped step's layout is
 * refreshed: keyboard, step counter, active or inactive styling and margins.
 */
package com.cs.feature.signup.required

import android.animation.Animator
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.cs.feature.signup.R
import com.cs.feature.signup.databinding.FragmentSignupBinding
import com.cs.ui.CSFragment
import com.cs.ui.UIState
import com.cs.ui.dialog.DialogLayout
import com.cs.ui.ext.savedViewModel
import com.cs.ui.ext.showKeyboard
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlin.math.max
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import reactivecircus.flowbinding.android.view.clicks
import reactivecircus.flowbinding.recyclerview.scrollStateChanges

/**
 * The Hilt_ base class performs injection and extends CSFragment, which supplies the
 * back-dispatcher hooks used below.
 */
@AndroidEntryPoint(CSFragment::class)
class RequiredSignupFragment : Hilt_RequiredSignupFragment(R.layout.fragment_signup) {

    @Inject
    lateinit var factory: RequiredSignupViewModel.Factory

    private val viewModel by savedViewModel { factory.create(it) }

    private val binding by viewBinding(FragmentSignupBinding::bind)

    private val snapHelper = SetupSnapHelper()

    private var animator: Animator? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The back dispatcher is registered here, before any view exists, and setPosition switches
        // it on and off later.
        registerBackDispatcher()
    }

    @Suppress("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val adapter = createAdapter()

        // The progress bar uses 100 units per step, so with 5 items the max is 500 and
        // setPosition(2) sets it to 200.
        binding.signupProgress.max = adapter.itemCount * 100

        binding.signupSteps.run {
            this.adapter = adapter
            // Attaching the snap helper is what lets currentItem and findSnapView resolve the
            // settled child.
            snapHelper.attachToRecyclerView(this)
        }

        // Refresh the snapped step's layout whenever scrolling has settled on a new item
        binding.signupSteps.scrollStateChanges()
            .filter { it == RecyclerView.SCROLL_STATE_IDLE }
            .map { currentItem() }
            .distinctUntilChanged()
            .dropWhile { binding.signupSteps.scrollState != RecyclerView.SCROLL_STATE_IDLE }
            .onStart { emit(0) }
            .onEach { updateLayoutPosition(it) }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // Both a click here and a Submit event from the adapter go to the same viewModel.next().
        binding.signupButtonsNext.clicks()
            .onEach { viewModel.next() }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        binding.signupButtonsBack.clicks()
            .onEach { viewModel.back() }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // The next button is enabled only on UIState.Success, and its spinner shows while the
        // state is loading.
        viewModel.nextState
            .onEach { setNextButtonState(it) }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // Null positions and repeated positions are dropped, and going through LiveData applies
        // them only while the view lifecycle is active.
        viewModel.watchStateValue { it.position }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) { setPosition(it) }

        viewModel.events
            .filterIsInstance<RequiredSignupEvent.Dismiss>()
            .asLiveData()
            .observe(viewLifecycleOwner) { findNavController().popBackStack() }

        viewModel.events
            .filterIsInstance<RequiredSignupEvent.RegistrationSuccessful>()
            .asLiveData()
            .observe(viewLifecycleOwner) { event ->
                binding.signupProgress.setProgressCompat(binding.signupProgress.max, true)

                // The dialog's button calls back(), the same path as a back press.
                DialogLayout.successDialog(
                    context = requireContext(),
                    title = R.string.signup_complete_title,
                    message = R.string.signup_complete_subtitle,
                    args = arrayOf(event.name),
                    button = R.string.signup_complete_button,
                    listener = { viewModel.back() }
                ).show()
            }
    }

    /**
     * Posting defers the work until after pending layout, so the view holder and the snapped view
     * for the new position can be found.
     */
    private fun updateLayoutPosition(position: Int) = requireView().post {
        binding.signupSteps.layoutManager!!.let { layoutManager ->
            animator?.cancel()

            (binding.signupSteps.findViewHolderForAdapterPosition(position) as? SignupAdapter.ViewHolder)?.let {
                // The keyboard opens only when the step's holder is a SignupAdapter.ViewHolder and
                // has an editText.
                it.editText?.showKeyboard()
            }

            val size = binding.signupSteps.adapter?.itemCount ?: 0
            // Positions are zero-based, so position 1 of 5 items shows the counter as 2 of 5.
            val ticks = position + 1

            binding.signupProgressText.text = getString(R.string.tick_range, ticks, size)

            // The settled view is styled active and inset by half the horizontal margin; the next
            // item is reset to inactive with no margin.
            snapHelper.findSnapView(layoutManager)?.let {
                setActive(it)
                val params = (it.layoutParams as RecyclerView.LayoutParams)
                    .apply { marginStart = it.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin) / 2 }
                it.layoutParams = params
            }

            layoutManager.findViewByPosition(position + 1)?.let {
                setInactive(it)
                val params = (it.layoutParams as RecyclerView.LayoutParams).apply { marginStart = 0 }
                it.layoutParams = params
            }

            // For the first step, the list scrolls to the origin at once if its layout is
            // complete; otherwise it waits for the next layout pass.
            if (position == 0 && ViewCompat.isLaidOut(binding.signupSteps) && !binding.signupSteps.isLayoutRequested) {
                binding.signupSteps.run { scrollTo(0, 0) }
            } else if (position == 0) {
                binding.signupSteps.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        // The listener removes itself first, so it fires only for one layout.
                        v.removeOnLayoutChangeListener(this)
                        v.scrollTo(0, 0)
                    }
                })
            }
        }
    }

    /**
     * The adapter gets the five field flows with nulls dropped; Input events update the matching
     * step, Submit advances, and any other event is ignored.
     */
    private fun createAdapter(): SignupAdapter {
        return SignupAdapter(
            viewModel.state.mapNotNull { it.firstName },
            viewModel.state.mapNotNull { it.lastName },
            viewModel.state.mapNotNull { it.email },
            viewModel.state.mapNotNull { it.password },
            viewModel.state.mapNotNull { it.repeatPassword }
        ).apply {
            events
                .onEach {
                    if (it is StepEvent.Input) {
                        viewModel.updateStep(it.step, it.text)
                    } else if (it == StepEvent.Submit) {
                        viewModel.next()
                    }
                }
                .launchIn(viewLifecycleOwner.lifecycleScope)
        }
    }

    private fun setPosition(position: Int) {
        // Back dispatching is turned on only past the first step, so on step 0 back presses are
        // not routed to onBackPressed.
        isBackDispatcherEnabled = position > 0
        binding.signupSteps.smoothScrollToPosition(position)
        binding.signupProgress.setProgressCompat(position * 100, true)
    }

    private fun setNextButtonState(buttonState: UIState) {
        binding.signupButtonsNext.isEnabled = buttonState is UIState.Success

        if (buttonState.isLoading()) {
            binding.signupButtonsProgress.show()
        } else {
            binding.signupButtonsProgress.hide()
        }
    }

    override fun onBackPressed() {
        // After the base handling, the view model steps back one position.
        super.onBackPressed()
        viewModel.back()
    }

    /**
     * A negative snap position is clamped to 0.
     */
    internal fun currentItem() = max(0, snapHelper.getSnapPosition(binding.signupSteps))
}
