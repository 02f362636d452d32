/*
 * Feeds each emitted value into the match adapter as a LiveData observer.
 */
package com.cs.feature.event.connection.matches

import androidx.lifecycle.Observer
import com.cs.feature.event.databinding.ItemMatchBinding
import com.cs.ui.recyclerview.adapter.SimpleListAdapter

class MatchListObserver<T>(private val adapter: SimpleListAdapter<ConnectionMatchesContract.MatchItem, ItemMatchBinding>) : Observer<T> {
    override fun onChanged(value: T) {
        // T is only cast here, so the source must emit a list of match items.
        adapter.submitList(value as List<ConnectionMatchesContract.MatchItem>)
    }
}
