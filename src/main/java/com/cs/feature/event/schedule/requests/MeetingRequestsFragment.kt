/*
 * Shows one event's meeting requests as a single list: a row per request type, then the individual
 * requests. The event id from the arguments builds a view model owned by the parent fragment, and
 * three slices of its state drive the loading layout, the type rows and the request rows. Type
 * clicks navigate to another screen, accept and reject go to the view model, and swipe-to-refresh
 * asks it to reload.
 */
package com.cs.feature.event.schedule.requests

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.ConcatAdapter
import com.cs.feature.event.EventFragmentArgs
import com.cs.feature.event.EventFragmentDirections
import com.cs.feature.event.R
import com.cs.feature.event.databinding.FragmentMeetingRequestsListBinding
import com.cs.feature.event.databinding.ItemRequestCategoryBinding
import com.cs.feature.event.schedule.requests.MeetingRequestsContract.RequestItem
import com.cs.ui.CSFragment
import com.cs.ui.ext.safeNavigate
import com.cs.ui.recyclerview.SpaceItemDecoration
import com.cs.ui.recyclerview.adapter.SimpleListAdapter
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import reactivecircus.flowbinding.swiperefreshlayout.refreshes

@AndroidEntryPoint(CSFragment::class)
class MeetingRequestsFragment :
  Hilt_MeetingRequestsFragment(R.layout.fragment_meeting_requests_list) {

  @Inject lateinit var factory: MeetingRequestsViewModel.Factory
  @Inject lateinit var requestAdapter: RequestsAdapter

  private val args: EventFragmentArgs by navArgs()

  // The view model is shared with the parent fragment and built through the assisted factory
  private val viewModel: MeetingRequestsViewModel by viewModels(
    ownerProducer = { requireParentFragment() },
    factoryProducer = {
      object : ViewModelProvider.Factory {
        /**
         * The requested class is ignored: every creation returns what the factory builds for this
         * event id, cast to the caller's type.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
          factory.invoke(args.eventId) as T
      }
    }
  )

  /**
   * This adapter is built with the fragment, but its bind callback reads fragment resources. Rows
   * can therefore only be bound while the fragment is attached, which holds once the view exists.
   */
  private val typeAdapter: SimpleListAdapter<RequestItem.RequestType, ItemRequestCategoryBinding> =
    SimpleListAdapter(ItemRequestCategoryBinding::inflate, ::bindRequestType)

  private val binding: FragmentMeetingRequestsListBinding by viewBinding(FragmentMeetingRequestsListBinding::bind)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    binding.meetingsLazy.setupWithSwipeRefreshLayout(binding.meetings)

    binding.meetingsList.apply {
      isNestedScrollingEnabled = false
      // Type rows come first, then request rows, in one list.
      adapter = ConcatAdapter(typeAdapter, requestAdapter)
      addItemDecoration(SpaceItemDecoration(1, context))
    }
    // Each click on a type row opens that type's screen with this event id and the clicked item.
    // Every collector here runs in the view lifecycle scope and stops when the view is destroyed.
    typeAdapter.clicks
      .map { EventFragmentDirections.actionEventToMeetingRequestType(args.eventId, it.item) }
      .onEach(findNavController()::safeNavigate)
      .launchIn(viewLifecycleOwner.lifecycleScope)

    requestAdapter.actions
      .onEach {
        // Reject and accept pass the clicked invitation to the matching view model call.
        when (it) {
          is RequestItemClickEvent.Reject -> viewModel.requestDeclined(it.invitation)
          is RequestItemClickEvent.Accept -> viewModel.requestAccepted(it.invitation)
        }
      }
      .launchIn(viewLifecycleOwner.lifecycleScope)

    binding.meetings.refreshes().onEach { viewModel.refresh() }.launchIn(viewLifecycleOwner.lifecycleScope)

    // Null states are dropped, and debounce keeps only the last state of any burst arriving less
    // than 250 ms apart. For example, a loading state replaced after 100 ms is never shown.
    viewModel.watchStateValue { it.lazyState }
      .filterNotNull()
      .debounce(250L)
      .asLiveData()
      .observe(viewLifecycleOwner, MeetingsLazyStateObserver(binding.meetingsLazy))

    // distinctUntilChanged skips resubmitting a type list equal to the previous one.
    viewModel.watchStateValue { it.requestTypes }
      .filterNotNull()
      .distinctUntilChanged()
      .asLiveData()
      .observe(viewLifecycleOwner, TypeListObserver(typeAdapter))

    viewModel.watchStateValue { it.requests }
      .filterNotNull()
      .distinctUntilChanged()
      .asLiveData()
      .observe(viewLifecycleOwner, RequestListObserver(requestAdapter))
  }

  private fun bindRequestType(itemBinding: ItemRequestCategoryBinding, request: RequestItem.RequestType) {
    // The pending count both selects the plural form and fills its placeholder.
    itemBinding.meetingTypePending.text = resources.getQuantityString(R.plurals.meetingRequests_pending, request.pendingInvites, request.pendingInvites)
    itemBinding.meetingTypeCompany.text = request.companyName
    itemBinding.meetingTypeName.text = request.meetingType.text
  }
}
