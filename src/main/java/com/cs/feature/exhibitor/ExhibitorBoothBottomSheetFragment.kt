/*
 * Loads the exhibitor once, when the view is created, from the repository's cached value. It shows
 * the exhibitor's name and enables Join only when there is a meeting code. Join navigates into the
 * meeting graph with the code, an exhibitor flag and the exhibitor id as a string. If the load
 * throws, runCatching stops it from running onSuccess, so the name and Join stay as the layout
 * sets them.
 */
package com.cs.feature.exhibitor

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.cs.feature.exhibitor.databinding.SheetExhibitorBoothBinding
import com.cs.repository.event.EventRepository
import com.cs.ui.CSBottomSheetDialogFragment
import com.cs.ui.ext.safeNavigate
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch

/** An exhibitor's booth (arguments eventId, exhibitorId): its name, and Join, which opens the booth's video call. */
@AndroidEntryPoint(CSBottomSheetDialogFragment::class)
class ExhibitorBoothBottomSheetFragment : Hilt_ExhibitorBoothBottomSheetFragment(R.layout.sheet_exhibitor_booth) {

    @Inject
    lateinit var eventRepository: EventRepository

    private val binding by viewBinding(SheetExhibitorBoothBinding::bind)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tied to the view's lifecycle, so the load is cancelled when the view is destroyed and
        // never touches a dead binding.
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching {
                eventRepository.exhibitor(requireArguments().getInt("eventId"), requireArguments().getInt("exhibitorId")).cached()
            }.onSuccess { exhibitor ->
                binding.boothName.text = exhibitor.name
                // A null meeting code leaves Join disabled.
                binding.boothJoin.isEnabled = exhibitor.meetingCode != null
                binding.boothJoin.setOnClickListener {
                    val call = bundleOf("meetingCode" to exhibitor.meetingCode, "isExhibitor" to true, "exhibitorUid" to exhibitor.id.toString())
                    findNavController().safeNavigate(R.id.meeting_graph, call, null)
                }
            }
        }
    }
}
