/*
 * Shows another attendee's profile inside the match profile navigation graph. The screen has a
 * header with avatar, name, a job and company line, contact buttons and connect or meet actions,
 * and below it a two-tab pager for tags and about. onViewCreated connects click flows and observes
 * slices of the shared view model state; each slice is mapped, deduplicated and bound to views for
 * the lifetime of the view. The enter transition is postponed in onCreate and resumed only after
 * the theme for the profile's colour has been applied. Destinations inside the graph are reached
 * through the NavController, while every other screen is reached through AppRouter routes.
 */
package com.cs.feature.match

import android.os.Bundle
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.bumptech.glide.Glide
import com.cs.api.matches.MatchStatus
import com.cs.api.tag.TagContext
import com.cs.data.Config
import com.cs.db.account.AccountEntity
import com.cs.db.tag.TagEntity
import com.cs.feature.match.databinding.FragmentMatchProfileBinding
import com.cs.feature.tag.TagsListContract
import com.cs.ui.CSFragment
import com.cs.ui.dialog.DialogLayout
import com.cs.ui.ext.assistedNavGraphViewModel
import com.cs.ui.ext.makeStatusBarTransparent
import com.cs.ui.ext.safeNavigate
import com.cs.ui.ext.getStylizedName
import com.cs.ui.ext.glide.loadThemedProfileIcon
import com.cs.ui.route.AppRouter
import com.cs.ui.route.Navigator
import com.cs.ui.theme.Theme
import com.google.android.material.tabs.TabLayoutMediator
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import reactivecircus.flowbinding.android.view.clicks
import reactivecircus.flowbinding.appcompat.navigationClicks
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.launchIn

/**
 * The Hilt plugin generates Hilt_MatchProfileFragment as a subclass of CSFragment, and this class
 * extends that generated base.
 */
@AndroidEntryPoint(CSFragment::class)
class MatchProfileFragment :
    Hilt_MatchProfileFragment(R.layout.fragment_match_profile),
    TagsListContract.Parent {
    @Inject
    lateinit var appRouter: AppRouter

    @Inject
    lateinit var navigator: Navigator

    @Inject
    lateinit var factory: MatchProfileViewModel.Factory

    /**
     * The profile's colorId is used as an index into this list, so the list order decides which
     * theme each colour id gets.
     */
    @Inject
    lateinit var themes: List<Theme>

    @Inject
    lateinit var config: Config

    @Inject
    lateinit var matchProfileTagProvider: MatchProfileTagProvider

    private val binding by viewBinding(FragmentMatchProfileBinding::bind)
    // Shared with the other destinations of the match profile nav graph
    private val viewModel: MatchProfileViewModel by assistedNavGraphViewModel(R.id.match_profile_graph) { factory.build(it) }
    private val args by navArgs<MatchProfileGraphArgs>()
    /**
     * These are lazy so the navigation arguments are read on first use, when the fragment already
     * has its arguments.
     */
    private val accountId by lazy { args.accountId }
    private val eventId by lazy { args.eventId }
    /**
     * Position 0 is the tags tab and position 1 is the about tab, matching the order of the
     * PagerAdapter factories.
     */
    private val titles = listOf(R.string.account_tab_tag, R.string.account_tab_about)
    /**
     * This is kept so onDestroyView can detach it; it is null whenever no view exists.
     */
    private var mediator: TabLayoutMediator? = null

    override  fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This is paired with startPostponedEnterTransition in the theme observer, so the
        // transition waits until the themed background is in place.
        postponeEnterTransition()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        makeStatusBarTransparent()

        // This sets the starting visibility only; the company observer later also requires a
        // non-null company pair.
        binding.matchProfileCompanyEmployeesGroup.isVisible = config.enableCompanies

        binding.matchProfilePager.adapter = PagerAdapter()

        mediator = TabLayoutMediator(binding.matchProfileTabs, binding.matchProfilePager) { tab, position ->
            tab.setText(titles[position])
        }.apply { attach() }

        binding.matchProfileToolbar.navigationClicks()
            .onEach { findNavController().navigateUp() }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // Only action_chat triggers anything, yet returning true marks every menu click as
        // handled.
        binding.matchProfileToolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.action_chat -> {
                    appRouter.send { toChatRoute() }
                }
            }
            true
        }

        binding.matchProfileMeet.clicks()
            .onEach { createMeeting() }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        binding.matchProfileConnect.clicks()
            .onEach {
                findNavController().safeNavigate(
                    MatchProfileFragmentDirections.actionMatchProfileFragmentToMatchProfileConnectionHostBottomSheet(
                        eventId, accountId
                    ))
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)


        // The company slice is an employees list paired with a company name; a null pair hides the
        // employees group.
        viewModel.watchStateValue { it.company }
            .asLiveData()
            .observe(viewLifecycleOwner) { employeesPair ->
                binding.matchProfileCompanyEmployeesGroup.isVisible = config.enableCompanies && employeesPair != null

                employeesPair?.let { (employees, companyName) -> displayEmployees(employees, companyName) }
            }

        // Because of filterNotNull and distinctUntilChanged, updateAccount runs only for a
        // non-null profile that differs by equals from the previous one.
        viewModel.watchStateValue { it.profile }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) { account ->
                updateAccount(account)
            }

        // This writes matchProfilePosition, and updateAccount writes it too, so whichever observer
        // emits last decides the text shown.
        viewModel.watchStateValue { getCompanyText(it) }.filterNotNull().distinctUntilChanged().asLiveData()
            .observe(viewLifecycleOwner) {
                binding.matchProfilePosition.text = it
            }

        // Each new companyId starts fresh click collectors on the position text and the employees
        // preview, which route to the company or employees screen for that id.
        viewModel.watchStateValue { it.companyID }.filterNotNull().distinctUntilChanged().asLiveData()
            .observe(viewLifecycleOwner) { companyId ->
                binding.matchProfilePosition.clicks()
                    .onEach { toCompany(companyId) }.launchIn(viewLifecycleOwner.lifecycleScope)

                binding.matchProfileCompanyEmployees.clicks()
                    .onEach { toEmployees(companyId) }
                    .launchIn(viewLifecycleOwner.lifecycleScope)
            }
        viewModel.watchStateValue { it.matchStatus }.filterNotNull().distinctUntilChanged().asLiveData()
            .observe(viewLifecycleOwner) { matchStatus ->
                updateMatchStatus(matchStatus)
            }

        // colorId picks the theme by index, so colorId 2 uses themes[2]. Its base drawable colours
        // both the connect button and the header background, and light tints the connected group.
        viewModel.watchStateValue { it.profile?.colorId?.let { colorId -> themes[colorId] } }.filterNotNull()
            .distinctUntilChanged().asLiveData().observe(viewLifecycleOwner) { theme ->
                val background = theme.base
                binding.matchProfileConnectedEmail.background = theme.getButtonBackground(requireContext())
                binding.matchProfileConnectedCall.background = theme.getButtonBackground(requireContext())
                binding.matchProfileConnectedText.background = theme.getButtonBackground(requireContext())
                binding.matchProfileConnectedMeet.background = theme.getButtonBackground(requireContext())
                binding.matchProfileConnectedGroup.background?.let {
                    DrawableCompat.setTint(
                        it,
                        theme.light
                    )
                }
                Theme.setButtonBackground(background, binding.matchProfileConnect, requireContext())
                binding.matchProfileBg.setImageResource(background)
                startPostponedEnterTransition()
            }

        // Only DisplaySuccessDialog events are handled here; all other event types are filtered
        // out.
        viewModel.events
            .filterIsInstance<MatchProfileContract.Event.DisplaySuccessDialog>()
            .asLiveData()
            .observe(viewLifecycleOwner) {
                DialogLayout.successDialog(
                    requireContext(),
                    R.string.match_profile_success
                ).show()
            }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaching unlinks the tabs from the pager so the mediator no longer refers to the
        // destroyed views.
        mediator?.detach()
        mediator = null
    }

    /**
     * Fills up to three preview images, one per employee by index, and builds the summary text.
     * With 5 employees, all three images are shown and the text uses company_employees_other with
     * names[0], names[1] and 5 - 2 = 3.
     */
    private fun displayEmployees(employees: List<AccountEntity>, companyName: String) {
        val images = listOf(preview.imageView1,
            preview.imageView2, preview.imageView3)
        // Each slot yields a name paired with an (image, id) pair, and unzip splits these into two
        // lists. Hidden slots add empty strings, so names always has three entries.
        val (names, imagesInfo) = images.mapIndexed { index, image ->
            if (employees.size > index) {
                val employee = employees[index]

                image.isVisible = true
                // Each visible image gets the employee's id as its transition name.
                ViewCompat.setTransitionName(image, employee.id.toString())

                with(this) {
                    // Glide loads the employee's small image and falls back to the default profile
                    // icon if that load fails.
                    Glide.with(this)
                        .load(employee.smallImage)
                        .error(
                            Glide.with(this@MatchProfileFragment)
                                .load(R.drawable.defaultprofileicon)
                        )
                        .into(image)
                }

                employee.firstName to (image to employee.id.toString())
            } else {
                image.isVisible = false
                ("" to (image to ""))
            }
        }.unzip()

        // A count of 1 or 2 names those employees; any other count names the first two and adds
        // how many remain.
        binding.matchProfileCompanyEmployeesText.text = when (employees.size) {
            1 -> getString(
                R.string.company_employees_one,
                names[0],
                companyName
            )
            2 -> getString(
                R.string.company_employees_few,
                names[0],
                companyName,
                names[1],
            )
            else -> getString(
                R.string.company_employees_other,
                names[0],
                companyName,
                names[1],
                employees.size - 2
            )
        }
    }

    /**
     * Contact buttons show only when their field is non-empty: the email button depends on email,
     * and the call and text buttons both depend on phoneNumber.
     */
    private fun updateAccount(account: AccountEntity) {
        with(binding) {
            Glide.with(this@MatchProfileFragment)
                .loadThemedProfileIcon(account, requireContext())
                .into(matchProfileIcon)
            matchProfilePosition.text = account.title

            matchProfileName.text = account.getStylizedName()

            matchProfileConnectedEmail.isVisible = account.email.isNullOrEmpty().not()
            matchProfileConnectedText.isVisible = account.phoneNumber.isNullOrEmpty().not()
            matchProfileConnectedCall.isVisible = account.phoneNumber.isNullOrEmpty().not()

            // Each handler captures this account, and every new profile emission adds another set
            // of collectors.
            matchProfileConnectedEmail.clicks()
                .onEach { openEmail(account.email) }
                .launchIn(viewLifecycleOwner.lifecycleScope)

            matchProfileConnectedCall.clicks()
                .onEach { callPhone(account.phoneNumber) }
                .launchIn(viewLifecycleOwner.lifecycleScope)

            matchProfileConnectedText.clicks()
                .onEach { sendSMS(account.phoneNumber) }
                .launchIn(viewLifecycleOwner.lifecycleScope)

            matchProfileConnectedMeet.clicks()
                .onEach { createMeeting() }
                .launchIn(viewLifecycleOwner.lifecycleScope)
        }
    }

    /**
     * For a Connected status, only the connected group is shown. Any other status shows the
     * not-connected group and sets the connect button's label and enabled state from the status.
     */
    private fun updateMatchStatus(matchStatus: MatchStatus) {
        with(binding) {
            if (matchStatus == MatchStatus.Connected) {
                matchProfileConnectedGroup.isVisible = true
                matchProfileNotConnectedGroup.isGone = true
            } else {
                matchProfileNotConnectedGroup.isVisible = true
                matchProfileConnectedGroup.isGone = true

                // RequestedConnection disables the button; NotConnected and RequestingConnection
                // leave it enabled with a connect or accept label. The Connected branch keeps this
                // when expression exhaustive.
                val (stringId, enabled) = when (matchStatus) {
                    MatchStatus.NotConnected -> R.string.matchProfile_connect to true
                    MatchStatus.RequestedConnection -> R.string.matchProfile_requested to false
                    MatchStatus.Connected -> R.string.matchProfile_connected to false
                    MatchStatus.RequestingConnection -> R.string.matchProfile_accept to true
                }

                binding.matchProfileConnect.isEnabled = enabled
                binding.matchProfileConnect.setText(stringId)
            }
        }
    }

    /**
     * The route gets this event, a list holding only this account, and two empty lists.
     */
    private fun createMeeting() {
        appRouter.send {
            createMeetingRoute(
                eventId,
                listOf(accountId),
                emptyList(),
                emptyList()
            )
        }
    }

    /**
     * These members make this fragment the TagsListContract.Parent; both callbacks return false.
     */
    override val provider: TagsListContract.Provider
        get() = matchProfileTagProvider

    override fun tagSelected(tag: TagEntity, context: TagContext): Boolean = false

    override fun tagInfo(tag: TagEntity, context: TagContext): Boolean = false

    /**
     * This is the preview binding that holds the three employee image views.
     */
    private val preview
        get() = binding.preview

    internal fun toEmployees(companyId: Int) {
        appRouter.send {toEmployeesRoute(companyId)}
    }

    internal fun toCompany(companyId: Int) {
        appRouter.send {toCompanyRoute(companyId)}
    }

    // Job title followed by the company name highlighted in the accent colour
    private fun getCompanyText(state: MatchProfileContract.State): CharSequence? {
        return if (state.companyName != null) {
            // "Works" replaces a missing title, so a company name of length 4 yields "Works "
            // followed by the name, with the span covering indices 6 to 10.
            val text = state.profile?.title ?: "Works"
            SpannableStringBuilder(text).append(" ").apply {
                val color = ContextCompat.getColor(requireContext(), R.color.azul)

                val span = ForegroundColorSpan(color)
                val len = length
                append(state.companyName)
                // With SPAN_INCLUSIVE_EXCLUSIVE, text inserted at the span's start takes the
                // colour, while text added after its end does not.
                setSpan(span, len, this.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        } else {
            state.profile?.title?.let { state.profile?.title.toString() }
        }
    }

    /**
     * This is an inner class so the factories can read the fragment's args and pass the fragment
     * itself as the parent.
     */
    inner class PagerAdapter : FragmentStateAdapter(this@MatchProfileFragment) {
        val fragments = listOf<() -> Fragment>(
            {
                MatchProfileTagFragment().apply {
                    passThrough(
                        tripleToIntString(
                            Triple(
                                this@MatchProfileFragment.args.accountId,
                                this@MatchProfileFragment.args.eventId,
                                -1
                            )
                        )
                    )
                    // This registers the enclosing fragment as the tag fragment's parent, which is
                    // the role it implements through TagsListContract.Parent.
                    setParent(this@MatchProfileFragment)
                }
            },
            { MatchProfileAboutFragment() }
        )

        override fun getItemCount(): Int = fragments.size

        /**
         * Each call invokes the factory, so the adapter receives a new fragment instance every
         * time.
         */
        override fun createFragment(position: Int): Fragment = fragments[position]()
    }
}
