/*
 * Sets the button's enabled flag from each observed value.
 */
package com.cs.feature.meeting.create

import androidx.lifecycle.Observer
import com.google.android.material.button.MaterialButton

class CreateMeetingButtonObserver<T>(private val button: MaterialButton) : Observer<T> {

    override fun onChanged(value: T) {
        // Because T is unconstrained, a wrong-typed or null value fails only here, at runtime.
        button.isEnabled = value as Boolean
    }
}
