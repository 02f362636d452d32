/*
 * Reads the event id from the SavedStateHandle, follows that event, and on each emission builds a
 * home-screen shortcut. The shortcut opens the event through a VIEW intent limited to this app's
 * package. State then receives the event icon, whether the launcher supports pinning, and the
 * shortcut. The file also defines the schedule's tabs and its two time formats.
 */
package com.cs.feature.event.schedule

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.cs.api.common.TimeFormatType
import com.cs.repository.event.EventRepository
import com.cs.ui.CSViewModel
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import org.threeten.bp.format.DateTimeFormatter

/**
 * Titles are plain strings, and the declaration order is the tab order used by ScheduleState.tabs.
 */
enum class ScheduleTab(val title: CharSequence) { Agenda("Agenda"), Meetings("Meetings"), Request("Requests") }

/** How the schedule shows times, as the event's [TimeFormatType] says. */
enum class ScheduleTimeFormat(val value: DateTimeFormatter) {
    /**
     * For 14:05, the pattern gives "2:05 PM", while the one below gives "14:05".
     */
    TwelveHour(DateTimeFormatter.ofPattern("h:mm a")),
    TwentyFourHour(DateTimeFormatter.ofPattern("HH:mm"));

    companion object {
        /**
         * Lookup uses the constant's name, so TimeFormatType needs constants named TwelveHour and
         * TwentyFourHour; any other name makes valueOf throw IllegalArgumentException.
         */
        fun of(type: TimeFormatType) = valueOf(type.name)
    }
}

/** The event's icon, and its shortcut for the home screen once the launcher can pin one. */
data class ScheduleState(
    val tabs: List<ScheduleTab> = ScheduleTab.values().toList(),
    val icon: Any? = null,
    val addToHomeScreen: Boolean? = null,
    val addToHomeScreenLink: ShortcutInfoCompat? = null
)

class ScheduleViewModel @AssistedInject constructor(
    @Assisted handle: SavedStateHandle,
    @ApplicationContext context: Context,
    eventRepository: EventRepository
) : CSViewModel<ScheduleState, Nothing>(ScheduleState()) {

    init {
        // checkNotNull throws IllegalStateException when the handle has no "eventId", so the view
        // model cannot start without it.
        val eventId: Int = checkNotNull(handle["eventId"])
        eventRepository.event(eventId).get().mapNotNull { it.data?.entity }.onEach { event ->
            // The shortcut opens the event through event_graph's deep link.
            val link = Intent(Intent.ACTION_VIEW, Uri.parse("pmbc://event/$eventId")).setPackage(context.packageName)
            // The id is built from the event id, for example "event-42", so each rebuild for the
            // same event gives the same id, and the label is the event name.
            val shortcut = ShortcutInfoCompat.Builder(context, "event-$eventId").setShortLabel(event.name).setIntent(link).build()
            updateState {
                // An empty icon string is stored as null, and pin support is checked again on
                // every event emission.
                it.copy(
                    icon = event.icon.ifEmpty { null },
                    addToHomeScreen = ShortcutManagerCompat.isRequestPinShortcutSupported(context),
                    addToHomeScreenLink = shortcut
                )
            }
        }.launchIn(viewModelScope)
    }

    @AssistedFactory
    interface Factory {
        fun create(handle: SavedStateHandle): ScheduleViewModel
    }
}
