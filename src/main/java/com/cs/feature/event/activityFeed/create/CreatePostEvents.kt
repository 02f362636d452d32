/*
 * Narrows a mixed event flow to post-creation requests, emitting each match as it arrives and
 * dropping all other values.
 */
package com.cs.feature.event.activityFeed.create

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CreatePostEvents(private val source: Flow<Any>) : Flow<Any> {

    override suspend fun collect(collector: FlowCollector<Any>) {
        source.collect {
            if (it is CreatePostEvent.CreatePost) {
                collector.emit(it)
            }
        }
    }
}
