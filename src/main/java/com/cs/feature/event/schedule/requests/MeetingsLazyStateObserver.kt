/*
 * Pushes each emitted state into the LazyLayout; the value must be a UIState, or the cast throws.
 */
package com.cs.feature.event.schedule.requests

import androidx.lifecycle.Observer
import com.cs.ui.UIState
import com.cs.ui.setUIState
import me.mauricee.lazyLayout.LazyLayout

class MeetingsLazyStateObserver<T>(private val layout: LazyLayout) : Observer<T> {

    override fun onChanged(uiState: T) {
        layout.setUIState(uiState as UIState)
    }
}
