/*
 * Lists the account's teams from a DashboardViewModel scoped to the teams navigation graph, so it
 * reads and changes the same state as the other screens in that graph. Tapping a row asks the view
 * model to switch team; the screen leaves only when a TeamSwitched event with triggerReveal
 * arrives, or when the header is tapped. Each collection runs in the view lifecycle scope, so it
 * stops when the view is destroyed.
 */
package com.cs.feature.dashboard.teams

import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import androidx.hilt.navigation.fragment.hiltNavGraphViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.bumptech.glide.Glide
import com.cs.feature.dashboard.R
import com.cs.feature.dashboard.dashboard.DashboardContract
import com.cs.feature.dashboard.dashboard.DashboardViewModel
import com.cs.feature.dashboard.databinding.FragmentTeamsBinding
import com.cs.feature.dashboard.databinding.ItemPublicationBinding
import com.cs.ui.CSFragment
import com.cs.ui.ext.glide.loadTeamIcon
import com.cs.ui.recyclerview.adapter.SimpleListAdapter
import com.cs.ui.setUIState
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/** All the account's teams, as the dashboard's switcher lists them; a tap makes one active and goes back. */
@AndroidEntryPoint(CSFragment::class)
class TeamsFragment : Hilt_TeamsFragment(R.layout.fragment_teams) {

    private val viewModel: DashboardViewModel by hiltNavGraphViewModels(R.id.teams_graph)
    private val binding by viewBinding(FragmentTeamsBinding::bind)
    /**
     * Created once with the fragment but attached to the list in onViewCreated, so a recreated
     * view reuses the same adapter.
     */
    private val adapter = SimpleListAdapter(ItemPublicationBinding::inflate, ::bindTeam)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.teamsList.adapter = adapter
        adapter.clicks.onEach { viewModel.selectTeam(it.model.team) }.launchIn(viewLifecycleOwner.lifecycleScope)
        binding.teamsHeader.clicks.onEach { findNavController().navigateUp() }.launchIn(viewLifecycleOwner.lifecycleScope)
        viewModel.watchStateValue { it.teams }.onEach(adapter::submitList).launchIn(viewLifecycleOwner.lifecycleScope)
        viewModel.watchStateValue { it.teamSwitcherState }.onEach(binding.teamsLazy::setUIState).launchIn(viewLifecycleOwner.lifecycleScope)
        viewModel.events.filterIsInstance<DashboardContract.Event.TeamSwitched>()
            .filter { it.triggerReveal }
            .onEach { findNavController().navigateUp() }
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }

    /**
     * Inside with, this is item.team and team is that object's own team property; the icon loader
     * takes the outer object.
     */
    private fun bindTeam(view: ItemPublicationBinding, item: DashboardContract.TeamItem) = with(item.team) {
        view.itemPublicationTitle.text = team.name
        // A team without a subdomain shows the default subdomain string in the same format.
        view.itemPublicationSubtitle.text = getString(R.string.team_subdomain, team.subdomain ?: getString(R.string.team_default_subdomain))
        view.itemPublicationActive.isVisible = item.isActive
        Glide.with(view.root).loadTeamIcon(this, requireContext()).into(view.itemPublicationIcon)
    }
}
