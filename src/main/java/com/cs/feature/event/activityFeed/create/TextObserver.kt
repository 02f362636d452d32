/*
 * Writes each observed value into the text view, so non-CharSequence values throw
 * ClassCastException.
 */
package com.cs.feature.event.activityFeed.create

import android.widget.TextView

import androidx.lifecycle.Observer

class TextObserver(private val view: TextView) : Observer<Any> {
    override fun onChanged(value: Any) {
        view.text = value as CharSequence
    }
}
