/*
 * Holds the playback screen's state: the livestream's title and chat flag, its event's id and
 * banner, which player to use, and how player and controls are shown. Loading runs once at
 * construction in viewModelScope and ends in a LiveStreamEvent. The public methods then only
 * change the view mode and control visibility through updateState copies.
 */
package com.cs.feature.livestream.playback

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.cs.repository.event.EventRepository
import com.cs.repository.event.livestream.LiveStreamEvent
import com.cs.repository.event.livestream.LivestreamRepository
import com.cs.ui.CSViewModel
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.launch

enum class PlaybackViewMode { Normal, Fullscreen, PictureInPicture }

enum class PlaybackControlVisibility { Visible, Gone, NavigationOnly }

/** The event a livestream belongs to: its id and its banner. */
data class PlaybackDetails(val id: Int, val bannerUrl: String?)

data class LivestreamPlaybackState(
    val title: String? = null,
    val details: PlaybackDetails? = null,
    val isChatEnabled: Boolean? = null,
    val viewMode: PlaybackViewMode? = PlaybackViewMode.Normal,
    val event: LiveStreamEvent? = null,
    val controlVisibility: PlaybackControlVisibility? = PlaybackControlVisibility.Visible
)

/** A livestream played in the app (its args from [handle]): the player to show and how it is shown. */
class LivestreamPlaybackViewModel @AssistedInject constructor(
    @Assisted handle: SavedStateHandle,
    livestreamRepository: LivestreamRepository,
    eventRepository: EventRepository
) : CSViewModel<LivestreamPlaybackState, Unit>(LivestreamPlaybackState()) {

    init {
        viewModelScope.launch {
            val event = try {
                // Both ids must be in the SavedStateHandle, or the !! throws. That exception, like
                // any repository failure, is caught below and becomes the error event.
                val livestream = livestreamRepository.getLivestream(handle["livestreamId"]!!).cached()
                val details = eventRepository.event(handle["eventId"]!!).cached().entity
                updateState {
                    it.copy(
                        title = livestream.name,
                        details = PlaybackDetails(details.id, details.featuredImage),
                        isChatEnabled = livestream.chatEnabled
                    )
                }
                when {
                    // YouTube is checked first, so a livestream with both a YouTube id and a url
                    // plays through YouTube.
                    livestream.youtubeId != null -> LiveStreamEvent.YouTubeEvent(livestream.youtubeId)
                    livestream.url != null -> LiveStreamEvent.EmbeddedEvent(livestream.url)
                    else -> LiveStreamEvent.None
                }
            } catch (e: Exception) {
                // State is only updated after both lookups succeed. So a failure in either,
                // including the event lookup after the livestream loaded, leaves title and details
                // unset.
                LiveStreamEvent.Error
            }
            // Without a player only the way back is left among the controls.
            val player = event is LiveStreamEvent.EmbeddedEvent || event is LiveStreamEvent.YouTubeEvent
            updateState {
                // With a player, the current visibility is kept, so a toggle made while loading
                // survives. Otherwise the controls drop to NavigationOnly.
                it.copy(event = event, controlVisibility = if (player) it.controlVisibility else PlaybackControlVisibility.NavigationOnly)
            }
        }
    }

    /**
     * Flips between Visible and Gone. NavigationOnly and null stay as they are, so a screen
     * without a player cannot hide its way back.
     */
    fun toggleControlVisibility() = updateState {
        it.copy(
            controlVisibility = when (it.controlVisibility) {
                PlaybackControlVisibility.Visible -> PlaybackControlVisibility.Gone
                PlaybackControlVisibility.Gone -> PlaybackControlVisibility.Visible
                else -> it.controlVisibility
            }
        )
    }

    /**
     * Any mode other than Fullscreen, picture-in-picture included, goes to Fullscreen.
     */
    fun toggleFullscreen() = updateState {
        it.copy(viewMode = if (it.viewMode == PlaybackViewMode.Fullscreen) PlaybackViewMode.Normal else PlaybackViewMode.Fullscreen)
    }

    fun handlePipMode() = updateState { it.copy(viewMode = PlaybackViewMode.PictureInPicture) }

    fun endPipMode() = updateState { it.copy(viewMode = PlaybackViewMode.Normal) }

    @AssistedFactory
    interface Factory {
        fun create(handle: SavedStateHandle): LivestreamPlaybackViewModel
    }
}
