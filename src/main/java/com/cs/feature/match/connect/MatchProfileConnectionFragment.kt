/*
 * Shows the connection step of the match profile flow: the profile message, the account header and
 * two tag buttons with count badges. Each view follows its own slice of the view model state that
 * the match profile graph shares. Each slice drops nulls and repeats, then is observed as LiveData
 * tied to the view lifecycle. Clicks on the tag buttons navigate to the seeking or providing tag
 * screen. Clicking the message opens a dialog prefilled with the current text, whose confirm
 * button passes the result to updateMessage.
 */
package com.cs.feature.match.connect

import android.os.Bundle
import android.view.View
import androidx.lifecycle.asLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.NavDirections
import androidx.navigation.fragment.findNavController
import com.bumptech.glide.Glide
import com.cs.data.fullName
import com.cs.db.account.AccountEntity
import com.cs.feature.match.MatchProfileViewModel
import com.cs.feature.match.R
import com.cs.feature.match.databinding.FragmentMatchProfileConnectionBinding
import com.cs.ui.CSFragment
import com.cs.ui.dialog.DialogLayout
import com.cs.ui.ext.getDrawableCompat
import com.cs.ui.ext.nestedNavGraphViewModel
import com.cs.ui.ext.setTextOrHide
import com.cs.ui.ext.glide.loadThemedProfileIcon
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import reactivecircus.flowbinding.android.view.clicks

@AndroidEntryPoint(CSFragment::class)
class MatchProfileConnectionFragment : Hilt_MatchProfileConnectionFragment(R.layout.fragment_match_profile_connection) {

    private val binding by viewBinding(FragmentMatchProfileConnectionBinding::bind)

    // Shared with the other screens of the match profile navigation graph
    private val viewModel: MatchProfileViewModel by nestedNavGraphViewModel(R.id.match_profile_graph)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // An empty message shows the comment icon and the empty-state subtitle: "" shows the icon
        // and the empty subtitle, while "Hi" shows no icon and the normal subtitle. A null edit
        // form is filtered out, so the last text stays.
        viewModel.watchStateValue { it.editForm?.message }.filterNotNull().distinctUntilChanged().asLiveData().observe(viewLifecycleOwner, Observer { message ->
            binding.matchProfileConnectionProfileMessage.text = message
            binding.matchProfileConnectionProfileMessage.setIcon(if (message.isEmpty()) requireContext().getDrawableCompat(R.drawable.ic_comment) else null)
            binding.matchProfileConnectionProfileMessageSubtitle.setText(if (message.isEmpty()) R.string.match_profile_edit_message_subtitle_empty else R.string.match_profile_edit_message_subtitle)
        })

        // distinctUntilChanged compares AccountEntity values, so the header is redrawn only when
        // the account differs from the last one.
        viewModel.watchStateValue { it.editForm?.account }.filterNotNull().distinctUntilChanged().asLiveData().observe(viewLifecycleOwner, Observer { account ->
            updateAccount(account)
        })

        // isNotEmpty on a null list gives null, which is filtered out, so the button keeps its
        // last state. An empty list disables the button and a non-empty one enables it.
        viewModel.watchStateValue { it.providing?.isNotEmpty() }.filterNotNull().distinctUntilChanged().asLiveData().observe(viewLifecycleOwner, TagsProvidingEnabledObserver(binding.matchProfileConnectionProfileTagsProviding))
        viewModel.watchStateValue { it.seeking?.isNotEmpty() }.filterNotNull().distinctUntilChanged().asLiveData().observe(viewLifecycleOwner, TagsSeekingEnabledObserver(binding.matchProfileConnectionProfileTagsSeeking))

        // When seeking tags are required, the whole tags group is hidden (GONE). Otherwise the
        // group is visible.
        viewModel.watchStateValue { it.isTagSeekingRequired }.filterNotNull().distinctUntilChanged().asLiveData().observe(viewLifecycleOwner, Observer { isTagSeekingRequired ->
            binding.matchProfileConnectionProfileTagsGroup.visibility = if (isTagSeekingRequired) View.GONE else View.VISIBLE
        })

        // The badge shows the raw count as text, so a count of 3 shows "3".
        viewModel.watchStateValue { it.providingCount }.filterNotNull().distinctUntilChanged().asLiveData().observe(viewLifecycleOwner, Observer { total ->
            binding.matchProfileConnectionProfileTagsProvidingBadge.text = total.toString()
        })
        viewModel.watchStateValue { it.seekingCount }.filterNotNull().distinctUntilChanged().asLiveData().observe(viewLifecycleOwner, Observer { total ->
            binding.matchProfileConnectionProfileTagsSeekingBadge.text = total.toString()
        })

        // Looked up once here, while the view exists, and reused for every later tag-button click.
        val navController = findNavController()
        // Both click streams feed one navigation pipeline. The pipeline runs in the view lifecycle
        // scope, so it stops when the view is destroyed.
        merge(
            binding.matchProfileConnectionProfileTagsSeekingBtn.clicks().map { MatchProfileTagSeekingFragment.Directions.toFragment() },
            binding.matchProfileConnectionProfileTagsProvidingBtn.clicks().map { MatchProfileTagProvidingFragment.Directions.toFragment() },
        ).onEach { navigate(navController, it) }.launchIn(viewLifecycleOwner.lifecycleScope)

        // The prefilled value is read from currentState at click time, not from the last value the
        // observer received.
        binding.matchProfileConnectionProfileMessage.clicks().onEach {
            DialogLayout.messageDialog(
                title = R.string.match_profile_message_title,
                message = R.string.match_profile_message_body,
                positive = R.string.match_profile_message_button,
                context = requireContext(),
                value = viewModel.currentState.editForm?.message,
                positiveAction = viewModel::updateMessage,
                onDismiss = { view?.clearFocus() },
            ).show()
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    private suspend fun navigate(navController: NavController, directions: NavDirections) = navController.navigate(directions)

    private fun updateAccount(account: AccountEntity) {

        // Glide.with(this) ties the image load to this fragment's lifecycle.
        Glide.with(this).loadThemedProfileIcon(account, requireContext()).into(binding.matchProfileConnectionProfileIcon)

        binding.matchProfileConnectionProfileName.text = account.fullName
        binding.matchProfileConnectionProfileTitle.setTextOrHide(account.title)

        // The tags header is a format string filled with the account's first name.
        binding.matchProfileConnectionProfileTagsTitle.text = getString(R.string.match_profile_edit_tags_header, account.firstName)
    }
}
