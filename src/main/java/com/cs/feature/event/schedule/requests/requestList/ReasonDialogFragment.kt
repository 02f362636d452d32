package com.cs.feature.event.schedule.requests.requestList

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import com.cs.feature.event.R
import com.cs.ui.dialog.DialogLayout
import com.cs.ui.ext.savedStateFactory
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/** The reason for declining a request, new or edited; it declines the request in the list's view model. */
@AndroidEntryPoint(DialogFragment::class)
class ReasonDialogFragment : Hilt_ReasonDialogFragment() {

    @Inject
    internal lateinit var factory: RequestListViewModel.Factory

    // The list's view model, kept on the same parent.
    private val viewModel by viewModels<RequestListViewModel>({ requireParentFragment() }) {
        savedStateFactory { factory.create(requireArguments().getInt("eventId")) }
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
