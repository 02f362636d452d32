/*
 * Holds a sponsor profile screen's state: its load status, which starts at Loading, and the
 * sponsor entity, which stays null until set.
 */
package com.cs.feature.sponsor

import com.cs.db.event.sponsor.SponsorEntity
import com.cs.ui.UIState

interface SponsorProfileContract {
    data class State(val uiState: UIState = UIState.Loading, val data: SponsorEntity? = null)

    sealed class Event
}
