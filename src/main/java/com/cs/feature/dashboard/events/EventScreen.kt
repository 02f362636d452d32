/*
 * Draws the events screen from a load state and a list. It shows a loading text, or an error with
 * a retry line that sends the Retry action. For any other state it shows the events, each as a
 * tappable row with name and start date.
 */
package com.cs.feature.dashboard.events

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cs.feature.dashboard.R
import com.cs.ui.UIState
import org.threeten.bp.format.DateTimeFormatter

/** The events, each with its date, or the load's progress or error with a retry. */
@Composable
fun EventScreen(
    state: UIState,
    events: List<EventListItem>,
    onAction: (EventsContract.Action) -> Unit,
    onEventPressed: (EventListItem) -> Unit
) {
    // Remembered, so the formatter is built once and not on each recomposition.
    val date = remember { DateTimeFormatter.ofPattern("MMMM d, yyyy") }
    when (state) {
        UIState.Loading -> BasicText(stringResource(R.string.events_loading), Modifier.padding(16.dp))
        is UIState.Error -> Column(Modifier.padding(16.dp)) {
            BasicText(stringResource(state.errorText))
            // Padding comes after clickable in the modifier chain, so the padded area also takes
            // taps.
            BasicText(
                stringResource(R.string.events_retry),
                Modifier.clickable { onAction(EventsContract.Action.Retry) }.padding(vertical = 8.dp)
            )
        }
        else -> LazyColumn {
            // Items are keyed by event id, and LazyColumn requires keys to be unique. The list
            // must therefore not hold the same event twice.
            items(events, key = { it.event.id }) { item ->
                Column(Modifier.fillMaxWidth().clickable { onEventPressed(item) }.padding(16.dp)) {
                    BasicText(item.name, style = TextStyle(fontWeight = FontWeight.Bold))
                    BasicText(date.format(item.event.startDate))
                }
            }
        }
    }
}
