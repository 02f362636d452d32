/*
 * Hands each emitted value to the request-type adapter as its new list. The cast checks only that
 * the value is a List, so wrong element types fail later, when rows are read.
 */
package com.cs.feature.event.schedule.requests

import androidx.lifecycle.Observer
import com.cs.feature.event.databinding.ItemRequestCategoryBinding
import com.cs.feature.event.schedule.requests.MeetingRequestsContract.RequestItem
import com.cs.ui.recyclerview.adapter.SimpleListAdapter

class TypeListObserver<T>(private val adapter: SimpleListAdapter<RequestItem.RequestType, ItemRequestCategoryBinding>) : Observer<T> {

    @Suppress("UNCHECKED_CAST")
    override fun onChanged(value: T) {
        adapter.submitList(value as List<RequestItem.RequestType>)
    }
}
