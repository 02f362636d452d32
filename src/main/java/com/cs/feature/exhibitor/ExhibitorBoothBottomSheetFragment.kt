package com.cs.feature.exhibitor

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.cs.data.fullName
import com.cs.db.account.AccountEntity
import com.cs.feature.exhibitor.databinding.SheetExhibitorBoothBinding
import com.cs.repository.event.EventRepository
import com.cs.ui.CSBottomSheetDialogFragment
import com.cs.ui.databinding.ItemHeaderTwoLineBinding
import com.cs.ui.recyclerview.adapter.SimpleListAdapter
import com.cs.ui.route.AppRouter
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/** An exhibitor's booth (arguments eventId, exhibitorId): who staffs it; a tap opens that person's profile to meet them. */
@AndroidEntryPoint(CSBottomSheetDialogFragment::class)
class ExhibitorBoothBottomSheetFragment : Hilt_ExhibitorBoothBottomSheetFragment(R.layout.sheet_exhibitor_booth) {

    @Inject
    lateinit var eventRepository: EventRepository

    @Inject
    lateinit var appRouter: AppRouter

    private val binding by viewBinding(SheetExhibitorBoothBinding::bind)
    private val staff = SimpleListAdapter<AccountEntity, ItemHeaderTwoLineBinding>(ItemHeaderTwoLineBinding::inflate, { row, account ->
        row.title.text = account.fullName
        row.subtitle.text = account.title
    })

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val eventId = requireArguments().getInt("eventId")
        binding.boothStaff.adapter = staff
        staff.clicks.onEach { appRouter.send(appRouter.accountRoute(eventId, it.model.id)) }.launchIn(viewLifecycleOwner.lifecycleScope)
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching {
                val exhibitor = eventRepository.exhibitor(eventId, requireArguments().getInt("exhibitorId")).cached()
                exhibitor.name to eventRepository.accounts(exhibitor.staff.orEmpty())
            }.onSuccess { (name, accounts) ->
                binding.boothName.text = name
                staff.submitList(accounts)
            }
        }
    }
}
