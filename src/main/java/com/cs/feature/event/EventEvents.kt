/*
 * Two data-free singleton events for the event feature.
 */
package com.cs.feature.event

sealed class EventEvents {
    object DisplayNavigatorBottomSheet : EventEvents()

    object RefreshActivityFeed : EventEvents()
}
