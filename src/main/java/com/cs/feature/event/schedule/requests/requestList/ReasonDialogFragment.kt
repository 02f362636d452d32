package com.cs.feature.event.schedule.requests.requestList

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.cs.feature.event.R
import com.cs.ui.dialog.DialogLayout
import com.cs.ui.ext.assistedNavGraphViewModel
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/** The reason for declining a request, new or edited; it declines the request in the list's view model. */
@AndroidEntryPoint(DialogFragment::class)
class ReasonDialogFragment : Hilt_ReasonDialogFragment() {

    @Inject
    internal lateinit var factory: RequestListViewModel.Factory

    // The view model of the list this dialog was opened from, kept by that list's back-stack entry.
    private val viewModel: RequestListViewModel by assistedNavGraphViewModel(R.id.requestListFragment) {
        factory.create(requireArguments().getInt("eventId"))
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val meetingId = requireArguments().getInt("meetingId")
        val reason = viewModel.currentState.requests?.first?.find { it.id == meetingId }?.reason
        return DialogLayout.messageDialog(
            R.string.reason_title, R.string.reason_message, R.string.reason_decline, requireContext(), reason,
            { viewModel.decline(meetingId, it) }, {}
        )
    }
}
