/*
 * Builds the navigation steps out of the event screen. Every step is the same private Action,
 * pairing a destination action id with a Bundle whose keys each destination's arguments must read
 * under identical names.
 */
package com.cs.feature.event

import android.os.Bundle
import androidx.navigation.NavDirections
import com.cs.feature.event.activityFeed.create.CreatePostStartingAction
import com.cs.feature.event.schedule.requests.MeetingRequestsContract.RequestItem

public class EventFragmentDirections private constructor() {
  private data class Action(override val actionId: Int, override val arguments: Bundle) : NavDirections

  public companion object {
    public fun actionEventFragmentToDescriptionFragment(eventId: Int): NavDirections =
        Action(R.id.action_eventFragment_to_descriptionFragment, Bundle().apply { putInt("eventId", eventId) })

    public fun actionEventFragmentToSupportFragment(eventId: Int): NavDirections =
        Action(R.id.action_eventFragment_to_supportFragment, Bundle().apply { putInt("eventId", eventId) })

    /**
     * The sender and receiver ids go in as ints, and the connection key, name and hash as strings.
     */
    public fun actionEventFragmentToConnectionRequestFragment(
      senderAccountId: Int,
      receiverAccountId: Int,
      connectionKey: String,
      connectionName: String,
      hash: String
    ): NavDirections = Action(R.id.action_eventFragment_to_connectionRequestFragment, Bundle().apply {
      putInt("senderAccountId", senderAccountId)
      putInt("receiverAccountId", receiverAccountId)
      putString("connectionKey", connectionKey)
      putString("connectionName", connectionName)
      putString("hash", hash)
    })

    /**
     * The starting action is stored as a Serializable enum; CreatePostFragmentArgs falls back to
     * None when it is missing.
     */
    public fun actionEventFragmentToCreatePostFragment(startingAction: CreatePostStartingAction): NavDirections =
        Action(R.id.action_eventFragment_to_createPostFragment, Bundle().apply { putSerializable("startingAction", startingAction) })

    /** The requests of one meeting type (RequestsListFragmentArgs: eventId, meetingType). */
    public fun actionEventToMeetingRequestType(eventId: Int, requestType: RequestItem.RequestType): NavDirections =
        Action(R.id.action_eventFragment_to_requestListFragment, Bundle().apply {
          putInt("eventId", eventId)
          // The Bundle carries the request type's meetingType rather than the request type itself,
          // under the key meetingType.
          putSerializable("meetingType", requestType.meetingType)
        })
  }
}
