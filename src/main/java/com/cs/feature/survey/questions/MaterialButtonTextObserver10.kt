package com.cs.feature.survey.questions

import androidx.lifecycle.Observer
import com.google.android.material.button.MaterialButton

internal class MaterialButtonTextObserver10(private val button: MaterialButton) :
    Observer<Number> {
    /**
     * Any Number is accepted; toInt() drops fractions and truncates out-of-range longs.
     */
    override fun onChanged(value: Number) {
        // The value is a string resource id.
        button.setText(value.toInt())
    }
}
