/*
 * Lists the event menu's entries with their background, icon and title, and builds the two default
 * menus from them. Entries fall into three background groups: tab for the first four, place for
 * the next seven, profile for the last two.
 */
package com.cs.feature.event

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/** An entry of the event menu; menus list them in this order. */
enum class EventNavigationItem(@DrawableRes val bg: Int, @DrawableRes val icon: Int, @StringRes val title: Int) {
    /**
     * Every entry shares ic_event_menu; they differ only by background and title.
     */
    Activity(R.drawable.bg_event_menu_tab, R.drawable.ic_event_menu, R.string.event_menu_activity),
    Agenda(R.drawable.bg_event_menu_tab, R.drawable.ic_event_menu, R.string.event_menu_agenda),
    Connections(R.drawable.bg_event_menu_tab, R.drawable.ic_event_menu, R.string.event_menu_connections),
    Meetings(R.drawable.bg_event_menu_tab, R.drawable.ic_event_menu, R.string.event_menu_meetings),
    Livestreams(R.drawable.bg_event_menu_place, R.drawable.ic_event_menu, R.string.event_menu_livestreams),
    Details(R.drawable.bg_event_menu_place, R.drawable.ic_event_menu, R.string.event_menu_details),
    Directions(R.drawable.bg_event_menu_place, R.drawable.ic_event_menu, R.string.event_menu_directions),
    Support(R.drawable.bg_event_menu_place, R.drawable.ic_event_menu, R.string.event_menu_support),
    Companies(R.drawable.bg_event_menu_place, R.drawable.ic_event_menu, R.string.event_menu_companies),
    Bulletins(R.drawable.bg_event_menu_place, R.drawable.ic_event_menu, R.string.event_menu_bulletins),
    Notes(R.drawable.bg_event_menu_place, R.drawable.ic_event_menu, R.string.event_menu_notes),
    Dashboard(R.drawable.bg_event_menu_profile, R.drawable.ic_event_menu, R.string.event_menu_dashboard),
    AllEvents(R.drawable.bg_event_menu_profile, R.drawable.ic_event_menu, R.string.event_menu_all_events);

    /**
     * defaultEventItems keeps declaration order and never includes Livestreams, Directions,
     * Dashboard or AllEvents; with enableCompanies false Companies is dropped, giving 8 entries
     * instead of 9.
     */
    companion object {
        /** Livestreams and Directions join the list once the event is known to have them. */
        fun defaultEventItems(enableCompanies: Boolean) = listOfNotNull(
            Activity, Agenda, Connections, Meetings, Details, Support, Companies.takeIf { enableCompanies }, Bulletins, Notes
        )

        /**
         * Always the two profile entries, whatever enableCompanies is.
         */
        @Suppress("UNUSED_PARAMETER")
        fun defaultProfileItems(enableCompanies: Boolean) = listOf(Dashboard, AllEvents)
    }
}
