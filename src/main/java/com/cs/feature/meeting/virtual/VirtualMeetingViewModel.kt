/*
 * Runs a meeting's video call: it loads the meeting, fills the header and chat fields, then joins
 * through the video SDK under the user's name. Session callbacks publish the user's camera and
 * microphone and subscribe to remote streams; each change of the stream list goes through
 * setStreams, which picks the stream shown large unless the user pinned one with streamSelected.
 */
package com.cs.feature.meeting.virtual

import android.content.Context
import android.view.View
import androidx.lifecycle.viewModelScope
import com.cs.data.fullName
import com.cs.repository.meeting.MeetingRepository
import com.cs.repository.session.SessionRepository
import com.cs.ui.CSViewModel
import com.opentok.android.OpentokError
import com.opentok.android.Publisher
import com.opentok.android.Session
import com.opentok.android.Subscriber
import com.opentok.android.SubscriberKit
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import me.mauricee.lazyLayout.LazyLayout
import org.threeten.bp.LocalDateTime
import timber.log.Timber

/** One participant's audio and video in the call; the user's own is published, the others subscribed to. */
data class Stream(
    val id: String,
    val participantName: String,
    val participantIcon: String?,
    val hasVideo: Boolean,
    val hasAudio: Boolean,
    val isUser: Boolean,
    val view: View,
    private val subscriber: SubscriberKit? = null
) {
    fun onSubscribeToAudio(enabled: Boolean) {
        subscriber?.subscribeToAudio = enabled
    }

    /**
     * Turns a remote stream's video subscription off or on; no-op for the user's own stream, which
     * has no subscriber.
     */
    fun onVisibilityChanged(visible: Boolean) {
        subscriber?.subscribeToVideo = visible
    }
}

/** The call's streams, the one [updated] last, and the one to show large. */
data class StreamState(val updated: Stream? = null, val streams: List<Stream> = emptyList(), val activeStream: Stream? = null)

sealed class VirtualMeetingHeader {
    data class Exhibitor(val exhibitorName: CharSequence) : VirtualMeetingHeader()
    data class Meeting(val meetingName: CharSequence, val startDate: LocalDateTime, val endDate: LocalDateTime) : VirtualMeetingHeader()
}

/**
 * speakersState starts LOADING; most other fields stay null until the meeting loads or the call
 * connects.
 */
data class VirtualMeetingState(
    val speakersState: Int? = LazyLayout.LOADING,
    val streams: StreamState = StreamState(),
    val forcedActiveStream: Stream? = null,
    val header: VirtualMeetingHeader? = null,
    val hideChatButton: Boolean? = null,
    val chatId: String? = null,
    val publisher: Publisher? = null,
    val isPublishingSound: Boolean? = null,
    val isPublishingVideo: Boolean? = null,
    val participantsClickable: Boolean? = null
) {
    val streamState get() = streams
    /**
     * A stream the user pinned wins over the one setStreams chose; activeStreamAccount returns the
     * same value.
     */
    val activeStream get() = forcedActiveStream ?: streams.activeStream
    val activeStreamAccount get() = activeStream
}

/** The video call of the meeting with [meetingCode], or of an exhibitor's booth. */
class VirtualMeetingViewModel @AssistedInject constructor(
    @Assisted("meetingCode") meetingCode: String,
    @Assisted("exhibitorUid") exhibitorUid: String?,
    @ApplicationContext private val context: Context,
    repository: MeetingRepository,
    sessionRepository: SessionRepository
) : CSViewModel<VirtualMeetingState, Nothing>(VirtualMeetingState()) {

    /**
     * Null until connect builds it, and stays null when building fails.
     */
    private var session: Session? = null

    init {
        viewModelScope.launch {
            // Any failure to load the meeting counts as no meeting: the state shows ERROR and no
            // call is joined.
            val meeting = runCatching { repository.meeting(meetingCode) }.getOrNull()
            if (meeting == null) {
                updateState { it.copy(speakersState = LazyLayout.ERROR) }
                return@launch
            }
            // An exhibitor uid makes the header show only the name; otherwise the day is joined
            // with the start and end times. The chat button hides without a chat id.
            updateState {
                it.copy(
                    header = if (exhibitorUid != null) VirtualMeetingHeader.Exhibitor(meeting.name)
                    else VirtualMeetingHeader.Meeting(meeting.name, meeting.day.atTime(meeting.startTime), meeting.day.atTime(meeting.endTime)),
                    chatId = meeting.chatId,
                    hideChatButton = meeting.chatId == null,
                    participantsClickable = false
                )
            }
            // Any failure, such as an account flow that ends empty, falls back to Guest.
            val name = runCatching { sessionRepository.account.first().entity.fullName }.getOrDefault("Guest")
            connect(meeting.videoApiKey, meeting.videoSessionId, meeting.videoToken, name)
        }
    }

    /**
     * Joins the call through the video service's SDK. Where the SDK cannot run (its native part is
     * not on this device), the call shows as failed and the rest of the screen stays.
     */
    private fun connect(apiKey: String?, sessionId: String?, token: String?, name: String) {
        try {
            session = Session.Builder(context, apiKey, sessionId).build().apply {
                // The listener is set before connect(token) so it is in place for the session's
                // callbacks.
                setSessionListener(object : Session.SessionListener {
                    override fun onConnected(session: Session) {
                        val publisher = Publisher.Builder(context).name(name).build()
                        session.publish(publisher)
                        // Publishing starts with sound and video on; the user's stream is appended
                        // with id user and no updated stream.
                        updateState { it.copy(publisher = publisher, isPublishingSound = true, isPublishingVideo = true, speakersState = LazyLayout.SUCCESS) }
                        setStreams(currentState.streams.streams + Stream("user", name, null, true, true, true, publisher.view))
                    }

                    override fun onDisconnected(session: Session) = Unit

                    override fun onStreamReceived(session: Session, stream: com.opentok.android.Stream) {
                        val subscriber = Subscriber.Builder(context, stream).build()
                        session.subscribe(subscriber)
                        // A null or empty stream name shows as Guest; the new stream is passed as
                        // the one updated last.
                        val received = Stream(stream.streamId, stream.name.orEmpty().ifEmpty { "Guest" }, null, stream.hasVideo(), stream.hasAudio(), false, subscriber.view, subscriber)
                        setStreams(currentState.streams.streams + received, received)
                    }

                    override fun onStreamDropped(session: Session, stream: com.opentok.android.Stream) =
                        setStreams(currentState.streams.streams.filter { it.id != stream.streamId })

                    override fun onError(session: Session, error: OpentokError) = updateState { it.copy(speakersState = LazyLayout.ERROR) }
                })
                connect(token)
            }
        } catch (e: Throwable) {
            Timber.w(e, "Video call not joined")
            updateState { it.copy(speakersState = LazyLayout.ERROR) }
        }
    }

    /**
     * The call's choice is the first stream that is not the user's, else the user's, else none;
     * e.g. [user, A, B] gives A. A pinned stream stays only while an equal one is still in the
     * list.
     */
    private fun setStreams(streams: List<Stream>, updated: Stream? = null) = updateState {
        it.copy(
            streams = StreamState(updated, streams, streams.firstOrNull { s -> !s.isUser } ?: streams.firstOrNull()),
            forcedActiveStream = it.forcedActiveStream?.takeIf { forced -> forced in streams }
        )
    }

    /** Shows [stream] large, or the call's own choice again when it already is. */
    fun streamSelected(stream: Stream) = updateState {
        // Compared by id: selecting the pinned stream again unpins it, any other replaces it.
        it.copy(forcedActiveStream = if (it.forcedActiveStream?.id == stream.id) null else stream)
    }

    override fun onCleared() {
        // Ends the call when the view model goes away; nothing happens if no session was built.
        session?.disconnect()
    }

    @AssistedFactory
    interface Factory {
        fun create(@Assisted("meetingCode") meetingCode: String, @Assisted("exhibitorUid") exhibitorUid: String?): VirtualMeetingViewModel
    }
}
