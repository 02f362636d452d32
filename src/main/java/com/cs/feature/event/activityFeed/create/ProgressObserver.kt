/*
 * Sets the bar's progress from each observed number, truncating fractions, so 42.9 becomes 42.
 */
package com.cs.feature.event.activityFeed.create

import android.widget.ProgressBar

import androidx.lifecycle.Observer

class ProgressObserver(private val bar: ProgressBar) : Observer<Any> {
    override fun onChanged(value: Any) {
        bar.progress = (value as Number).toInt()
    }
}
