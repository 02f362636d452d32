/*
 * Applies each observed value to the LazyLayout through setUIState.
 */
package com.cs.feature.meeting

import androidx.lifecycle.Observer
import com.cs.ui.UIState
import com.cs.ui.setUIState
import me.mauricee.lazyLayout.LazyLayout

class MeetingLazyStateObserver<T>(private val layout: LazyLayout) : Observer<T> {

    override fun onChanged(value: T) {
        // The cast throws unless the observed value is a non-null UIState.
        layout.setUIState(value as UIState)
    }
}
