/*
 * Adapts UIState values observed from LiveData to a LazyLayout by passing each one to setUIState.
 */
package com.cs.feature.livestream.detail

import androidx.lifecycle.Observer
import com.cs.ui.UIState
import com.cs.ui.setUIState
import me.mauricee.lazyLayout.LazyLayout

class LiveStreamLazyStateObserver(private val layout: LazyLayout) :
    Observer<UIState> {
    override fun onChanged(value: UIState) = layout.setUIState(value)
}
