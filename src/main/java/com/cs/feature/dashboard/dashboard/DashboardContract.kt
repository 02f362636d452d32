/*
 * Declares the dashboard's incoming events, the state it renders and the rows of its list. List
 * items take their order, hash and equality from one integer position, so rows that fill the same
 * slot (the loading, event and no-event rows all use 0) count as equal.
 */
package com.cs.feature.dashboard.dashboard

import com.cs.data.Diffable
import com.cs.db.account.AccountEntity
import com.cs.db.account.team.AccountTeam
import com.cs.db.company.CompanyEntity
import com.cs.db.event.EventEntity
import com.cs.db.event.EventType
import com.cs.ui.UIState

interface DashboardContract {

    sealed class Event {
        object CurrentUser : Event()
        data class TeamSwitched(val team: AccountTeam, val triggerReveal: Boolean) : Event()
        data class ToEvent(val event: EventEntity) : Event()
        data class ToWebsite(val website: String) : Event()
        data class PromptForRegistration(val event: EventEntity) : Event()
        data class ToEvents(val eventType: EventType) : Event()
        data class ToCompany(val companyId: Int, val eventId: Int?) : Event()

        object AddCompany : Event()
        object ToRegistrations : Event()
        object ToLogin : Event()
    }

    data class State(
        val isSwitcherEnabled: Boolean? = null,
        val activeTeam: AccountTeam? = null,
        val teamSwitcherState: UIState = UIState.None,
        val teams: List<TeamItem> = emptyList(),
        val items: List<Item> = emptyList()
    )

    data class TeamItem(val isActive: Boolean, val team: AccountTeam) : Diffable<Int> {
        /**
         * A team row is identified by its team's id, so it keeps that identity when only isActive
         * changes.
         */
        override val id: Int = team.id
    }

    /**
     * An item's id is also its position unless a subtype overrides it, so two items compare by
     * slot and never by content.
     */
    sealed class Item constructor(override val id: Int) : Diffable<Int>, Comparable<Item> {
        open val position: Int
            get() = this.id

        override fun hashCode(): Int {
            return position
        }

        override fun compareTo(other: Item): Int {
            // Sorts rows in ascending slot order, e.g. Profile against Events gives 1 - 2 = -1, so
            // Profile comes first.
            return position - other.position
        }

        override fun equals(other: Any?): Boolean {
            // A null other gives false, because other?.hashCode() is null. MyCompany(x) equals
            // NoCompany, since both return 3.
            return hashCode() == other?.hashCode()
        }

        object LoadingEvent : Item(0)
        data class Event(val event: EventEntity) : Item(event.id) {
            /**
             * Keeps the event's id for diffing but places the row in slot 0.
             */
            override val position: Int
                get() = 0
        }
        data class NoEvent(val account: AccountEntity) : Item(0)
        data class Profile(val account: AccountEntity) : Item(1)
        object Events : Item(2)
        data class MyCompany(val company: CompanyEntity) : Item(3)
        object NoCompany : Item(3)
        object PublicEvents : Item(4)
        object Registrations : Item(5)
        object Logout : Item(6)
    }

    companion object
}
