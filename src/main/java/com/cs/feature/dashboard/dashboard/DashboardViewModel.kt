/*
 * Drives the dashboard from the signed-in account, which is read afresh on each call. Construction
 * starts the team flow, which keeps following the active team id. loadItems first shows the fixed
 * items with a company tile and a loading tile, then swaps the loading tile for the chosen event.
 * itemSelected maps a tapped item to a one-off event; logout also signs out.
 */
package com.cs.feature.dashboard.dashboard

import androidx.lifecycle.viewModelScope
import com.cs.data.Config
import com.cs.db.account.Account
import com.cs.db.account.team.AccountTeam
import com.cs.db.event.EventEntity
import com.cs.db.event.EventType
import com.cs.feature.dashboard.events.eventWebsite
import com.cs.feature.dashboard.events.loadEvents
import com.cs.repository.company.CompanyRepository
import com.cs.repository.event.EventRepository
import com.cs.repository.registration.RegistrationRepository
import com.cs.repository.session.SessionRepository
import com.cs.repository.team.TeamRepository
import com.cs.ui.CSViewModel
import com.cs.ui.R
import com.cs.ui.UIState
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.threeten.bp.LocalDateTime
import timber.log.Timber
import com.cs.feature.dashboard.dashboard.DashboardContract.Event as DashboardEvent
import com.cs.feature.dashboard.dashboard.DashboardContract.Item

/**
 * The signed-in account's dashboard: its teams (the active one from [TeamRepository], shared with
 * the teams screen), and the items, the current event being the next one the account registered
 * for, else the next featured one. The items are loaded with [loadItems] each time the dashboard
 * shows.
 */
@HiltViewModel
class DashboardViewModel @Inject constructor(
    private val sessionRepository: SessionRepository,
    private val teamRepository: TeamRepository,
    private val eventRepository: EventRepository,
    private val registrationRepository: RegistrationRepository,
    private val companyRepository: CompanyRepository,
    private val config: Config
) : CSViewModel<DashboardContract.State, DashboardEvent>(DashboardContract.State()) {

    /**
     * Set by loadItems and read when the company tile is tapped. It is null before the first pick,
     * or when no event qualifies.
     */
    private var currentEvent: EventEntity? = null

    init {
        viewModelScope.launch { account()?.let { loadTeams(it) } }
    }

    /** Reads the account again for the items, so what changed meanwhile (a company joined) shows. */
    fun loadItems() {
        viewModelScope.launch { account()?.let { loadItems(it) } }
    }

    /**
     * Any failure to read the account is logged and yields null, so the callers skip their work.
     */
    private suspend fun account() = runCatching { sessionRepository.account.first() }.onFailure(Timber::w).getOrNull()

    fun selectTeam(team: AccountTeam) {
        teamRepository.activeTeamId.value = team.id
    }

    fun itemSelected(item: Item) {
        when (item) {
            is Item.Profile -> sendEvent(DashboardEvent.CurrentUser)
            is Item.Event -> sendEvent(
                when {
                    !item.event.isMobileEnabled -> DashboardEvent.ToWebsite(config.eventWebsite(item.event))
                    // Registered events, and events not taking registrations, open directly. Every
                    // other event asks the account to register first.
                    item.event.isRegistered || !item.event.allowRegistrations -> DashboardEvent.ToEvent(item.event)
                    else -> DashboardEvent.PromptForRegistration(item.event)
                }
            )
            is Item.NoEvent, Item.PublicEvents -> sendEvent(DashboardEvent.ToEvents(EventType.Public))
            Item.Events -> sendEvent(DashboardEvent.ToEvents(EventType.Registered))
            is Item.MyCompany -> sendEvent(DashboardEvent.ToCompany(item.company.id, currentEvent?.id))
            Item.NoCompany -> sendEvent(DashboardEvent.AddCompany)
            Item.Registrations -> sendEvent(DashboardEvent.ToRegistrations)
            Item.Logout -> {
                sessionRepository.signOut()
                sendEvent(DashboardEvent.ToLogin)
            }
            Item.LoadingEvent -> Unit
        }
    }

    private suspend fun loadTeams(account: Account) {
        updateState { it.copy(teamSwitcherState = UIState.Loading) }
        val teams = try {
            // The team list is read once. Later changes to the teams are not picked up; only
            // changes to the active id are.
            teamRepository.teams(account.id).cached()
        } catch (e: Exception) {
            Timber.w(e)
            updateState { it.copy(teamSwitcherState = UIState.Error(R.string.ui_error_default)) }
            return
        }
        var shown: AccountTeam? = null
        // Collects for as long as the flow emits within the view model scope. An id not in the
        // list falls back to the first team, and an empty list skips the emission. For example,
        // teams 1 and 2 with active id 9 show team 1.
        teamRepository.activeTeamId.collect { id ->
            val active = teams.firstOrNull { it.id == id } ?: teams.firstOrNull() ?: return@collect
            updateState { state ->
                state.copy(
                    isSwitcherEnabled = true,
                    activeTeam = active,
                    teamSwitcherState = UIState.Success,
                    teams = teams.map { DashboardContract.TeamItem(it.id == active.id, it) }
                )
            }
            // TeamSwitched fires only when the shown team changes. The first one has triggerReveal
            // false; every later one has true.
            if (active != shown) sendEvent(DashboardEvent.TeamSwitched(active, triggerReveal = shown != null))
            shown = active
        }
    }

    private suspend fun loadItems(account: Account) {
        val fixed = listOf(Item.Profile(account.entity), Item.Events, Item.PublicEvents, Item.Registrations, Item.Logout)
        // A company that fails to load is logged and treated as absent, which gives the NoCompany
        // tile.
        val company = account.entity.companyId?.let { id ->
            runCatching { companyRepository.getCompany(id).cached() }.onFailure(Timber::w).getOrNull()
        }
        val companyItem = company?.let { Item.MyCompany(it.entity) } ?: Item.NoCompany
        // The loading tile is shown first, so the dashboard fills in before the event lookup ends.
        // sorted puts the items in Item's own order.
        updateState { it.copy(items = (fixed + companyItem + Item.LoadingEvent).sorted()) }
        val now = LocalDateTime.now()
        // Keeps events that are not yet over (judged by end date, or by start date when there is
        // none) and that the account registered for or that are featured. Registered events come
        // first, earliest start first. A registered event starting later still beats a featured
        // one starting sooner. A failed load leaves no event and shows the NoEvent tile.
        currentEvent = runCatching { loadEvents(eventRepository, registrationRepository, account.id) }
            .onFailure(Timber::w).getOrDefault(emptyList())
            .filter { (it.endDate ?: it.startDate) >= now && (it.isRegistered || it.isFeatured) }
            .sortedWith(compareBy({ !it.isRegistered }, { it.startDate }))
            .firstOrNull()
        val eventItem = currentEvent?.let { Item.Event(it) } ?: Item.NoEvent(account.entity)
        updateState { it.copy(items = (fixed + companyItem + eventItem).sorted()) }
    }
}
