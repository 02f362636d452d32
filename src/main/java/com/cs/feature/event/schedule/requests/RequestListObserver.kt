/*
 * Submits each emitted list to the requests adapter. The cast checks only that the value is a
 * List, not its element type.
 */
package com.cs.feature.event.schedule.requests

import androidx.lifecycle.Observer
import com.cs.feature.event.schedule.requests.MeetingRequestsContract.RequestItem

class RequestListObserver<T>(private val adapter: RequestsAdapter) : Observer<T> {

    @Suppress("UNCHECKED_CAST")
    override fun onChanged(list: T) {
        adapter.submitList(list as List<RequestItem>)
    }
}
