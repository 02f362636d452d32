/*
 * Feeds each observed value to the text field through setTextIfUnfocused.
 */
package com.cs.feature.login.login

import androidx.lifecycle.Observer
import com.cs.ui.ext.setTextIfUnfocused
import com.google.android.material.textfield.TextInputEditText

class LoginTextFieldObserver<T>(private val text: TextInputEditText) : Observer<T> {
    override fun onChanged(value: T) {
        // Values must be CharSequence; anything else, or null, throws here.
        text.setTextIfUnfocused(value as CharSequence)
    }
}
