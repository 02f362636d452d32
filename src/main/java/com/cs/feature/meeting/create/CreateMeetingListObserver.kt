package com.cs.feature.meeting.create

import androidx.lifecycle.Observer
import com.cs.ui.recyclerview.adapter.SimpleListAdapter

class CreateMeetingListObserver<T>(private val adapter: SimpleListAdapter<*, *>) : Observer<T> {

    /**
     * The cast only checks for a List. Null throws, and the element types are never checked here.
     */
    override fun onChanged(value: T) {
        // The element type is not known here; List<Nothing> fits any List<E> parameter.
        @Suppress("UNCHECKED_CAST")
        adapter.submitList(value as List<Nothing>)
    }
}
