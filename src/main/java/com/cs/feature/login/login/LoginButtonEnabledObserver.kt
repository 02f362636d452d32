/*
 * Mirrors each observed value onto the button's enabled flag.
 */
package com.cs.feature.login.login

import androidx.lifecycle.Observer
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton

class LoginButtonEnabledObserver<T>(private val button: ExtendedFloatingActionButton) : Observer<T> {
    override fun onChanged(value: T) {
        // A null or non-Boolean value makes this cast throw.
        button.isEnabled = value as Boolean
    }
}
