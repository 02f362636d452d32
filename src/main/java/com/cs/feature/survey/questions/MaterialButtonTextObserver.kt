package com.cs.feature.survey.questions

import androidx.lifecycle.Observer
import com.google.android.material.button.MaterialButton

/**
 * The button stays referenced for as long as this observer is registered.
 */
internal class MaterialButtonTextObserver(private val button: MaterialButton) : Observer<Number> {
    /**
     * Any Number is accepted; toInt() drops fractions and truncates out-of-range longs.
     */
    override fun onChanged(value: Number) {
        // The value is a string resource id.
        button.setText(value.toInt())
    }
}
