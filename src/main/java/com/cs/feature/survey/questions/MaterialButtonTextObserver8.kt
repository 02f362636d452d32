package com.cs.feature.survey.questions

import androidx.lifecycle.Observer
import com.google.android.material.button.MaterialButton

/**
 * The button stays referenced for as long as this observer is registered.
 */
internal class MaterialButtonTextObserver8(private val button: MaterialButton) : Observer<Number> {
    override fun onChanged(value: Number) {
        // The value is a string resource id.
        button.setText(value.toInt())
    }
}
