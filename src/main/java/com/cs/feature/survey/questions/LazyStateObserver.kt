/*
 * Pushes each UIState the observer receives onto its LazyLayout, passing it through to setUIState
 * unchanged.
 */
package com.cs.feature.survey.questions

import androidx.lifecycle.Observer
import com.cs.ui.UIState
import com.cs.ui.setUIState
import me.mauricee.lazyLayout.LazyLayout

internal class LazyStateObserver(private val layout: LazyLayout) : Observer<UIState> {
    override fun onChanged(value: UIState) {
        layout.setUIState(value)
    }
}
