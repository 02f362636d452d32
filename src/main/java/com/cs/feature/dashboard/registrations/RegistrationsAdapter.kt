/*
 * Flattens the four registration groups into one list of rows, each showing event name, formatted
 * date and confirmation number, with a section title only above a group's first row. submitList
 * joins the groups in a fixed order (next, upcoming, latest, past), and selections turns row
 * clicks into the tapped registration.
 */
package com.cs.feature.dashboard.registrations

import androidx.annotation.StringRes
import androidx.core.view.isVisible
import com.cs.data.Diffable
import com.cs.db.registration.Registration
import com.cs.feature.dashboard.R
import com.cs.feature.dashboard.databinding.ItemRegistrationBinding
import com.cs.ui.recyclerview.adapter.SimpleListAdapter
import kotlinx.coroutines.flow.map
import org.threeten.bp.format.DateTimeFormatter

/** The registrations by section (next, upcoming, latest past, past), each section under its title. */
class RegistrationsAdapter(dateFormatter: DateTimeFormatter) : SimpleListAdapter<RegistrationsAdapter.Row, ItemRegistrationBinding>(
    ItemRegistrationBinding::inflate,
    { binding, row ->
        binding.itemRegistrationSection.isVisible = row.section != null
        /**
         * Visibility is set on every bind, so a recycled view whose new row has no section hides
         * the title left from an earlier row.
         */
        row.section?.let(binding.itemRegistrationSection::setText)
        binding.itemRegistrationEvent.text = row.registration.entity.eventName
        binding.itemRegistrationDate.text = dateFormatter.format(row.registration.entity.eventDate)
        binding.itemRegistrationConfirmation.text = row.registration.entity.confirmationNumber
    }
) {
    /** A registration, with the title of its section when it is the section's first. */
    data class Row(@StringRes val section: Int?, val registration: Registration) : Diffable<Int> {
        /**
         * Diffing matches rows by registration id, so a registration keeps its row identity even
         * when it moves between sections.
         */
        override val id: Int get() = registration.id
    }

    val selections = clicks.map { it.model.registration }

    /** [registrations] is the whole list the sections are taken from. */
    @Suppress("UNUSED_PARAMETER")
    fun submitList(
        mostRecent: Registration?,
        mostRecentArchived: Registration?,
        active: List<Registration>,
        inactive: List<Registration>,
        registrations: List<Registration>
    ) = submitList(
        section(R.string.registrations_next, listOfNotNull(mostRecent)) + section(R.string.registrations_upcoming, active) +
            section(R.string.registrations_latest, listOfNotNull(mostRecentArchived)) + section(R.string.registrations_past, inactive)
    )

    // Example: three registrations give rows titled, untitled, untitled; an empty group gives no
    // rows and so no title at all.
    private fun section(@StringRes title: Int, registrations: List<Registration>) =
        registrations.mapIndexed { index, registration -> Row(title.takeIf { index == 0 }, registration) }
}
