/*
 * Runs the login screen. Email and password edits and button clicks go from the view into
 * LoginViewModel. The view model's state comes back one field at a time through watchStateValue,
 * with nulls and repeats dropped, and is observed as LiveData tied to the view lifecycle. One-off
 * events drive navigation: the email client chooser, the landing screen behind a circular reveal,
 * or the session. setMode writes isInbox, which the keyboard callback later reads.
 */
package com.cs.feature.login.login

import android.app.Activity
import android.content.Intent
import android.content.pm.LabeledIntent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.doOnLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.cs.feature.login.landing.LandingContract.Page
import com.cs.feature.login.login.LoginContract.Event
import com.cs.feature.login.login.LoginContract.Mode
import com.cs.feature.login.login.databinding.FragmentLoginBinding
import com.cs.feature.toLanding as navigateToLanding
import com.cs.feature.toSession
import com.cs.ui.CSFragment
import com.cs.ui.ext.circularReveal
import com.cs.ui.ext.getDrawableCompat
import com.cs.ui.ext.hideKeyboard
import com.cs.ui.ext.savedViewModel
import com.cs.ui.route.AppRouter
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import reactivecircus.flowbinding.android.view.clicks
import reactivecircus.flowbinding.android.widget.textChanges
import javax.inject.Inject

@AndroidEntryPoint(CSFragment::class)
class LoginFragment : Hilt_LoginFragment(R.layout.fragment_login) {

    /**
     * Read lazily, so the navigation arguments are resolved only when the view model is first
     * built.
     */
    private val token by lazy { navArgs<LoginFragmentArgs>().value.token }

    /**
     * Built by the injected factory from the token. factory is lateinit, so this must first be
     * read after injection; here that first read is in onViewCreated.
     */
    private val viewModel by savedViewModel<LoginViewModel> { factory.create(it, token) }

    private val binding by viewBinding(FragmentLoginBinding::bind)

    /**
     * Lazy so that requireContext runs only once the fragment is attached. One drawable serves
     * every loading period: showLoading(true) starts it and showLoading(false) stops it.
     */
    private val loadingDrawable: CircularProgressDrawable by lazy {
        CircularProgressDrawable(requireContext()).apply { strokeWidth = 4f }
    }

    /**
     * A callback with no overrides, passed to extend in showLoading.
     */
    private val listener = object : ExtendedFloatingActionButton.OnChangedCallback() {}

    /**
     * Mirrors whether the current mode is Inbox. setMode writes it and the keyboard callback reads
     * it, so the signup link stays hidden in Inbox mode even after the keyboard closes.
     */
    private var isInbox: Boolean = false

    @Inject
    lateinit var factory: LoginViewModel.Factory

    @Inject
    lateinit var appRouter: AppRouter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Called in onCreate, so it runs once per fragment instance rather than once for each new
        // view.
        registerBackDispatcher()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Hides the signup link while the keyboard is open or the screen is in Inbox mode.
        keyboardChanges { isOpen ->
            binding.loginSignup.isGone = isOpen || isInbox
        }

        // These collectors belong to the view lifecycle scope. They are cancelled when the view is
        // destroyed and launched again against the new binding.
        viewLifecycleOwner.lifecycleScope.apply {
            with(viewModel) {
                // skipInitialValue drops the field's current text, so restoring a view does not
                // push that text into the view model. Only later changes reach updateEmail.
                binding.loginEmailEdit.textChanges()
                    .skipInitialValue()
                    .map { it.toString() }
                    .onEach(::updateEmail)
                    .launchIn(this@apply)
                binding.loginPasswordEdit.textChanges()
                    .skipInitialValue()
                    .map { it.toString() }
                    .onEach(::updatePassword)
                    .launchIn(this@apply)
                binding.loginSubmit.clicks()
                    .onEach { loginClicked() }
                    .launchIn(this@apply)
                binding.loginMagicLinkToggle.clicks()
                    .onEach { toggleMode() }
                    .launchIn(this@apply)
                binding.loginBack.clicks()
                    .onEach { back() }
                    .launchIn(this@apply)
                // Signup goes straight through the app router and bypasses the view model.
                binding.loginSignup.clicks()
                    .onEach { appRouter.send { toSignup() } }
                    .launchIn(this@apply)
            }
        }

        // Each observer below watches one state field, and the view changes only when that value
        // actually changes.
        with(viewModel) {
            watchStateValue { it.mode }
                .filterNotNull()
                .distinctUntilChanged()
                .asLiveData()
                .observe(viewLifecycleOwner) { setMode(it) }

            watchStateValue { it.isLoading }
                .filterNotNull()
                .distinctUntilChanged()
                .asLiveData()
                .observe(viewLifecycleOwner) { showLoading(it) }

            // The submit button is enabled exactly while the state reports valid input.
            watchStateValue { it.isValid }
                .filterNotNull()
                .distinctUntilChanged()
                .asLiveData()
                .observe(viewLifecycleOwner, binding.loginSubmit::setEnabled)

            // setText fires textChanges, which calls updateEmail with the same value.
            // distinctUntilChanged here stops that from looping back. A value the field already
            // holds (the user's own typing, echoed back) is not set again, so the cursor stays put.
            watchStateValue { it.email }
                .filterNotNull()
                .distinctUntilChanged()
                .asLiveData()
                .observe(viewLifecycleOwner) {
                    if (it != binding.loginEmailEdit.text.toString()) binding.loginEmailEdit.setText(it)
                }

            watchStateValue { it.password }
                .filterNotNull()
                .distinctUntilChanged()
                .asLiveData()
                .observe(viewLifecycleOwner) {
                    if (it != binding.loginPasswordEdit.text.toString()) binding.loginPasswordEdit.setText(it)
                }

            // Because of distinctUntilChanged, an equal error emitted twice in a row shows only
            // one snackbar. If getString returns null, no snackbar is shown.
            watchStateValue { it.error }
                .filterNotNull()
                .distinctUntilChanged()
                .asLiveData()
                .observe(viewLifecycleOwner) { error ->
                    error.getString(requireContext())?.let { showSnackbarWithMessage(it) }
                }

            // Each observer filters the shared event stream down to a single subtype.
            events.filterIsInstance<Event.ToEmail>().asLiveData()
                .observe(viewLifecycleOwner) { openEmailClient(requireActivity()) }

            events.filterIsInstance<Event.ToLanding>().asLiveData()
                .observe(viewLifecycleOwner) { toLanding(it.pages) }

            events.filterIsInstance<Event.ToSession>().asLiveData()
                .observe(viewLifecycleOwner) { toSession() }
        }
    }

    /**
     * After the default handling, the back press is passed to the view model, which decides where
     * to go.
     */
    override fun onBackPressed() {
        super.onBackPressed()

        viewModel.back()
    }

    private fun toLanding(pages: List<Page>) {
        // The status bar is made translucent before the reveal runs, so content can extend beneath
        // it.
        requireActivity().window
            .setFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            )

        // doOnLayout runs the block at once if the view is already laid out, otherwise after the
        // next layout. Setting the view visible below triggers that layout.
        binding.loginReveal.doOnLayout {
            binding.loginReveal.setImageResource(pages.first().background)

            // Example: a 1080×1920 view reveals from (540, 960) out to radius 1920. That is larger
            // than the half-diagonal of about 1101, so the whole view is covered.
            val (width, height) = requireView().run { measuredWidth to measuredHeight }
            binding.loginReveal
                .circularReveal(
                    width / 2,
                    height / 2,
                    startRadius = 0f,
                    endRadius = maxOf(width.toFloat(), height.toFloat()),
                    onAnimationEnd = { navigateToLanding(pages) }
                )
                ?.let { animator ->
                    addRunningAnimation(animator)
                    animator.start()
                }
        }
        binding.loginReveal.isVisible = true
        // Gives the reveal view a transition name, so a transition keyed on "LandingBg" can match
        // it.
        ViewCompat.setTransitionName(binding.loginReveal, "LandingBg")
    }

    private fun showLoading(isLoading: Boolean) {
        if (isLoading) {
            // While loading, the spinner becomes the end icon, the button shrinks to just that
            // icon, and the keyboard is hidden.
            binding.loginSubmit.apply {
                icon = loadingDrawable.apply { start() }
                iconGravity = MaterialButton.ICON_GRAVITY_END
                shrink()
            }
            this.hideKeyboard()
        } else {
            // Stops the spinner and extends the button to full width again.
            loadingDrawable.stop()
            binding.loginSubmit.extend(listener)
        }
    }

    private fun setMode(mode: Mode) {
        isInbox = mode == Mode.Inbox
        // Back handling is enabled only in Inbox mode.
        isBackDispatcherEnabled = isInbox

        // Inbox hides the forms, the signup link and the email field, and shows the magic-link
        // email. The password field appears only in Password mode.
        binding.loginForms.isGone = isInbox
        binding.loginSignup.isGone = isInbox
        binding.loginMagicLinkEmail.isVisible = isInbox
        binding.loginEmail.isGone = mode == Mode.Inbox
        binding.loginPassword.isGone = mode != Mode.Password
        binding.loginSubmit.setText(mode.loginButtonText)
        binding.loginMagicLinkToggle.setText(mode.toggleButtonText)
        // A mode without an icon sets the icon to null, which also clears a leftover spinner.
        binding.loginSubmit.icon = mode.loginButtonIcon?.let { requireContext().getDrawableCompat(it) }
    }

    private fun showSnackbarWithMessage(message: CharSequence) {
        // Loading is reset first, so a failed request does not leave the spinner running.
        showLoading(false)

        val snackbar = Snackbar.make(requireView(), message, Snackbar.LENGTH_SHORT)
            .setAction(R.string.app_close) {}
            .setActionTextColor(ContextCompat.getColor(requireContext(), android.R.color.white))
        snackbar.show()
    }

    private fun openEmailClient(activity: Activity) {
        // Queries activities that declare the email app category. If none match, nothing happens.
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_APP_EMAIL)
        val pacman = activity.packageManager
        val resInfos = pacman.queryIntentActivities(intent, 0)
        if (resInfos.isNotEmpty()) {
            // The first match becomes the chooser's main target. The others are added as labelled
            // initial intents, so the chooser lists every email app's launcher.
            val chooseIntent = Intent.createChooser(
                pacman.getLaunchIntentForPackage(resInfos[0].activityInfo.packageName),
                "Open Email App"
            )
            val intents = mutableListOf<LabeledIntent>()
            // This range is empty when only one app matched, and the chooser then shows only the
            // main target.
            for (i in 1..resInfos.lastIndex) {
                val ri = resInfos[i]
                val packageName = ri.activityInfo.packageName
                val launchIntent = pacman.getLaunchIntentForPackage(packageName)
                intents.add(LabeledIntent(launchIntent, packageName, ri.loadLabel(pacman), ri.icon))
            }
            // convert intent list to array
            val extraIntents: Array<LabeledIntent> = intents.toTypedArray()
            chooseIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents)
            activity.startActivity(chooseIntent)
        }
    }
}
