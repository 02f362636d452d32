/*
 * Pushes each observed value into the view through setTextOrHide.
 */
package com.cs.feature.match

import android.widget.TextView
import androidx.lifecycle.Observer
import com.cs.ui.ext.setTextOrHide

class MatchProfileTextObserver<T>(private val view: TextView) : Observer<T> {

    override fun onChanged(value: T) {
        // The cast throws if the value is null or not a CharSequence.
        view.setTextOrHide(value as CharSequence)
    }
}
