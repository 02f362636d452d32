/*
 * Forwards every UIState that an observed LiveData emits straight to the wrapped LazyLayout
 * through setUIState.
 */
package com.cs.feature.tags.add

import androidx.lifecycle.Observer
import com.cs.ui.UIState
import com.cs.ui.setUIState
import me.mauricee.lazyLayout.LazyLayout

internal class LazyLayoutStateObserver(private val layout: LazyLayout) : Observer<UIState> {
    override fun onChanged(value: UIState) = layout.setUIState(value)
}
