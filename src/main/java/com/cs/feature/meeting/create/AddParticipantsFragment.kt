/*
 * Shows a list of accounts that can be checked or unchecked as meeting participants, and hands the
 * checked ones back on Done. A view model scoped to the create-meeting navigation graph supplies
 * both the participant list and the current invitation set. The fragment copies the invitations
 * into a local map keyed by account id and edits only that copy as rows are tapped. Pressing Done
 * passes the map's values to setParticipants and pops the back stack.
 */
package com.cs.feature.meeting.create

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.navGraphViewModels
import com.bumptech.glide.Glide
import com.cs.db.account.AccountEntity
import com.cs.feature.meeting.R
import com.cs.feature.meeting.databinding.FragmentAddParticipantsBinding
import com.cs.feature.meeting.databinding.ItemAddParticipantBinding
import com.cs.ui.CSFragment
import com.cs.ui.recyclerview.adapter.SimpleListAdapter
import com.cs.ui.ext.getStylizedName
import com.cs.ui.ext.glide.loadThemedProfileIcon
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import reactivecircus.flowbinding.android.view.clicks
import androidx.lifecycle.asLiveData

@AndroidEntryPoint(CSFragment::class)
class AddParticipantsFragment : Hilt_AddParticipantsFragment(R.layout.fragment_add_participants) {
    private val binding by viewBinding(FragmentAddParticipantsBinding::bind)
    /**
     * Scoped to create_meeting_graph, so other destinations in that graph share this view model
     * instance.
     */
    private val viewModel: CreateMeetingViewModel by navGraphViewModels(R.id.create_meeting_graph)

    /**
     * Working copy of the checked accounts, keyed by id so that membership tests and toggles
     * compare ids, not whole objects.
     */
    private var invitations: MutableMap<Int, AccountEntity> = mutableMapOf()
    private var participants: List<AccountEntity> = listOf()
        set(newValue) {
            field = newValue
            addParticipantsAdapter.submitList(newValue)
        }

    private val addParticipantsAdapter = SimpleListAdapter<AccountEntity, ItemAddParticipantBinding>(
        inflate = ItemAddParticipantBinding::inflate,
        bind = { binding, account -> binding.bindParticipant(account) }
    );

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = with(binding) {
        super.onViewCreated(view, savedInstanceState)
        addMeetingParticipantsRecyclerView.adapter = addParticipantsAdapter
        addParticipantsAdapter.clicks.onEach { onParticipantClicked(it) }.launchIn(viewLifecycleOwner.lifecycleScope)
        addMeetingParticipantDoneButton.clicks().onEach {
            viewModel.setParticipants(invitations.values.toList())
            findNavController().popBackStack()
        }.launchIn(viewLifecycleOwner.lifecycleScope)
        // Each distinct, non-null invitation set from state replaces the local map, so any taps
        // not yet confirmed with Done are dropped.
        viewModel.watchStateValue(CreateMeetingState::invitations).filterNotNull().distinctUntilChanged().asLiveData().observe(viewLifecycleOwner, ::updateInvitations)
        viewModel.watchStateValue(CreateMeetingState::participants).filterNotNull().distinctUntilChanged().asLiveData().observe(viewLifecycleOwner) { participants = it }
    }

    private fun updateInvitations(invitations: Set<AccountEntity>) {
        this.invitations = invitations.associateBy { it.id }.toMutableMap()
    }

    private fun ItemAddParticipantBinding.bindParticipant(account: AccountEntity) {
        // The checked state is read from the local map at bind time, which is why a tap must
        // rebind its row.
        addMeetingParticipantItemTextView.isChecked = account.id in invitations
        profileBinding.apply {
            employeeName.text = account.getStylizedName()
            employeeTitle.text = account.title
            Glide.with(root).loadThemedProfileIcon(account, requireContext()).into(employeeIcon)
        }
    }

    private fun onParticipantClicked(event: SimpleListAdapter.ClickEvent<AccountEntity>) {
        // Toggles by id: tapping the account with id 7 once adds it, and tapping it again removes
        // it.
        when (event.model.id) {
            in invitations -> invitations.remove(event.model.id)
            else -> invitations[event.model.id] = event.model
        }
        // Only the tapped row is rebound, because the list itself does not change and only that
        // row's checkbox must follow the map.
        addParticipantsAdapter.notifyItemChanged(participants.indexOf(event.model))
    }
}
