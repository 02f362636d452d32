/*
 * Mirrors each observed value onto the button's enabled flag, so a non-Boolean value throws
 * ClassCastException.
 */
package com.cs.feature.event.activityFeed.create

import androidx.lifecycle.Observer

import com.google.android.material.button.MaterialButton

class ButtonEnabledObserver(private val button: MaterialButton) : Observer<Any> {

    override fun onChanged(value: Any) {
        button.isEnabled = value as Boolean
    }
}
