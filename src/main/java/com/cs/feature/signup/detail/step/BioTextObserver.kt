/*
 * Forwards each observed text to setTextIfUnfocused on the wrapped input field.
 */
package com.cs.feature.signup.detail.step

import androidx.lifecycle.Observer
import com.cs.ui.ext.setTextIfUnfocused
import com.google.android.material.textfield.TextInputEditText

class BioTextObserver<T : CharSequence>(
    private val editText: TextInputEditText
) : Observer<T> {

    override fun onChanged(text: T) {
        editText.setTextIfUnfocused(text)
    }
}
