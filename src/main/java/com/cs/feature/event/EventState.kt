package com.cs.feature.event

import com.cs.ui.UIState
import com.cs.ui.view.ProfileDrawable

/** The event screen: its menu lists, the tab shown, the last post's progress and the signed-in profile. */
data class EventState(
    val eventNavigationList: List<EventNavigationItem>,
    val profileNavigationList: List<EventNavigationItem>,
    val currentTabId: Int = R.id.tab_home,
    val subTab: Int = 0,
    val uiState: UIState? = null,
    val profile: EventProfile? = null,
    val isKeyboardOpen: Boolean = false
)

data class EventProfile(
    override val firstName: String,
    override val lastName: String,
    val image: String?,
    val colorId: Int
) : ProfileDrawable.Profile
