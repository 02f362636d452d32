/*
 * Enables or disables a card from each emitted value, which must be a Boolean.
 */
package com.cs.feature.match.connect

import androidx.lifecycle.Observer
import com.google.android.material.card.MaterialCardView

class TagsSeekingEnabledObserver<T>(
    private val button: MaterialCardView,
) : Observer<T> {
    override fun onChanged(value: T) {
        button.isEnabled = value as Boolean
    }
}
