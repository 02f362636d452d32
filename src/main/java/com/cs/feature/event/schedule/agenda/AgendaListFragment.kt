/*
 * Shows an event's agenda: a card for the active session, a strip of days, and separate lists of
 * past and upcoming sessions. The view model is scoped to the parent fragment and built by the
 * injected factory from the nav-arg event id and a saved-state handle. In onViewCreated, user
 * input (pull to refresh, button clicks, day picks, list item actions) is forwarded to view-model
 * methods. Slices of view-model state, read through watchStateValue, are turned into LiveData that
 * updates the views. All collection is tied to the view lifecycle, so it stops when the view is
 * destroyed.
 */
package com.cs.feature.event.schedule.agenda

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.cs.data.date.DateFormat
import com.cs.data.fullName
import com.cs.data.date.OrdinalDateFormatter
import com.cs.data.date.TimeFormat
import com.cs.db.event.session.SessionWithDay
import com.cs.feature.event.EventFragmentArgs
import com.cs.feature.event.R
import com.cs.feature.event.databinding.FragmentAgendaBinding
import com.cs.ui.CSFragment
import com.cs.ui.route.AppRouter
import com.cs.ui.setUIState
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import org.threeten.bp.format.DateTimeFormatter
import reactivecircus.flowbinding.android.view.clicks
import reactivecircus.flowbinding.swiperefreshlayout.refreshes

@AndroidEntryPoint(CSFragment::class)
class AgendaListFragment :
    Hilt_AgendaListFragment(R.layout.fragment_agenda) {

  @Inject
  lateinit var appRouter: AppRouter

  @Inject
  @TimeFormat lateinit var timeFormatter: DateTimeFormatter

  @Inject
  @DateFormat lateinit var dateFormatter: OrdinalDateFormatter

  @Inject
  lateinit var factory: AgendaViewModel.Factory

  private val binding by viewBinding(FragmentAgendaBinding::bind)
  private val args by navArgs<EventFragmentArgs>()

  /**
   * Both adapters are lazy because requireContext only works once the fragment is attached; they
   * are first built in onViewCreated. Each list gets its own instance.
   */
  private val pastAgendaAdapter by lazy { AgendaAdapter(this, requireContext()) }
  private val upcomingAgendaAdapter by lazy { AgendaAdapter(this, requireContext()) }
  /**
   * The view model is owned by the parent fragment, not this one, so it outlives this fragment's
   * view. The factory lambda only runs on first access, after Hilt has injected the factory field.
   */
  private val viewModel: AgendaViewModel by viewModels(
      ownerProducer = { requireParentFragment() },
      factoryProducer = {
        object : AbstractSavedStateViewModelFactory(this@AgendaListFragment, arguments) {
          override fun <T : ViewModel> create(
              key: String,
              modelClass: Class<T>,
              handle: SavedStateHandle
          ): T {
            // The cast is unchecked because the factory always builds its own view model type,
            // whatever modelClass asks for.
            @Suppress("UNCHECKED_CAST")
            return factory.invoke(args.eventId, handle) as T
          }
        }
      }
  )

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    binding.apply {
      agendaPastList.apply {
        adapter = pastAgendaAdapter
        isNestedScrollingEnabled = false
        addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
      }
      agendaUpcomingList.apply {
        adapter = upcomingAgendaAdapter
        isNestedScrollingEnabled = false
        addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
      }
      agendaLazy.setupWithSwipeRefreshLayout(agenda)

      // Keeps the parent from intercepting drags that start on the day list.
      agendaDays.addOnItemTouchListener(itemTouchListener)
      // Each pull-to-refresh gesture calls refresh once.
      agenda.refreshes().onEach { viewModel.refresh() }.launchIn(viewLifecycleOwner.lifecycleScope)
    }
    // The 250 ms debounce means a burst of lazy-state changes applies only the last one, once the
    // burst has been quiet for 250 ms.
    viewModel
        .watchStateValue { it.lazyState }
        .filterNotNull()
        .debounce(250)
        .asLiveData()
        .observe(viewLifecycleOwner, binding.agendaLazy::setUIState)
    binding.agendaCurrentSurvey
        .clicks()
        .onEach { viewModel.toSurvey() }
        .launchIn(viewLifecycleOwner.lifecycleScope)
    binding.agendaCurrent
        .clicks()
        .onEach { viewModel.activeSessionSelected() }
        .launchIn(viewLifecycleOwner.lifecycleScope)
    binding.agendaDays.dateSelections
        .onEach { viewModel.selectDay(it) }
        .launchIn(viewLifecycleOwner.lifecycleScope)
    // Item actions from both lists go to the same handler, so it does not matter which list a
    // session came from.
    merge(pastAgendaAdapter.actions, upcomingAgendaAdapter.actions)
        .onEach { viewModel.sessionSelected(it) }
        .launchIn(viewLifecycleOwner.lifecycleScope)

    // Both livestream buttons trigger the same navigation.
    merge(binding.agendaLivestreamButton.clicks(), binding.agendaCurrentLivestream.clicks())
        .onEach { viewModel.toLivestream() }
        .launchIn(viewLifecycleOwner.lifecycleScope)

    viewModel
        .watchStateValue { it.isShowingLivestreamButton }
        .filterNotNull()
        .distinctUntilChanged()
        .asLiveData()
        .observe(viewLifecycleOwner) { isLivestream ->
          binding.agendaLivestream.isVisible = isLivestream
          binding.agendaCurrentLivestream.isVisible = !isLivestream
        }
    viewModel
        .watchStateValue { it.timeFormat }
        .filterNotNull()
        .distinctUntilChanged()
        .asLiveData()
        .observe(viewLifecycleOwner) { format ->
          pastAgendaAdapter.setTimeFormat(format)
          upcomingAgendaAdapter.setTimeFormat(format)
        }
    viewModel
        .watchStateValue { it.days }
        .filterNotNull()
        .distinctUntilChanged()
        .asLiveData()
        .observe(viewLifecycleOwner) { days ->
          if (days.isNotEmpty()) {
            binding.agendaDays.setDateRange(days.map { day -> day.date }.toSortedSet())
          }
        }
    // selectedDay and activeDay both drive the strip's selection, so whichever of them changed
    // last wins.
    viewModel
        .watchStateValue { it.selectedDay }
        .filterNotNull()
        .distinctUntilChanged()
        .asLiveData()
        .observe(viewLifecycleOwner, binding.agendaDays::setSelectedDay)
    viewModel
        .watchStateValue { it.activeDay }
        .filterNotNull()
        .distinctUntilChanged()
        .asLiveData()
        .observe(viewLifecycleOwner, binding.agendaDays::setSelectedDay)
    // Null is not filtered here because null carries meaning: it hides the card and its header. A
    // session is written into the card before the card is shown.
    viewModel
        .watchStateValue { it.activeSession }
        .asLiveData()
        .observe(viewLifecycleOwner) { session ->
          val isHidden = session == null
          session?.also(::displayCurrentSession)
          binding.agendaCurrent.isGone = isHidden
          binding.agendaCurrentHeader.isGone = isHidden
        }
    viewModel
        .watchStateValue { it.scheduledSessions }
        .asLiveData()
        .observe(viewLifecycleOwner) { scheduledSessionsState ->
          if (scheduledSessionsState?.pastSessions.isNullOrEmpty()) {
            binding.agendaPastHeader.isGone = true
            binding.agendaPast.isGone = true
          } else {
            binding.agendaPastHeader.isGone = false
            binding.agendaPast.isGone = false
          }

          if (scheduledSessionsState?.upcomingSessions.isNullOrEmpty()) {
            binding.agendaUpcomingHeader.isGone = true
            binding.agendaUpcoming.isGone = true
          } else {
            binding.agendaUpcomingHeader.isGone = false
            binding.agendaUpcoming.isGone = false
          }
          pastAgendaAdapter.submitList(scheduledSessionsState?.pastSessions)
          upcomingAgendaAdapter.submitList(scheduledSessionsState?.upcomingSessions)
        }
  }

  /**
   * Fills the active-session card. Speakers are joined with " · ", so two speakers read as "A B ·
   * C D", and the speaker row is hidden when there are none. The room row is hidden when the room
   * is null or empty.
   */
  private fun displayCurrentSession(session: SessionWithDay) {
    binding.apply {
      agendaCurrentName.text = session.entity.name
      agendaCurrentDate.text = dateFormatter.format(session.day.date)
      agendaCurrentStartTime.text = session.entity.startTime.format(timeFormatter)
      agendaCurrentEndTime.text = session.entity.endTime.format(timeFormatter)
      agendaCurrentSpeakers.isGone = session.speakers.isEmpty()
      agendaCurrentSpeakers.text = session.speakers.joinToString(" · ") { speaker -> speaker.fullName }

      agendaCurrentSurvey.isVisible = session.entity.hasSurvey
      agendaCurrentRoom.isVisible = !session.entity.room.isNullOrEmpty()
      agendaCurrentRoom.text = session.entity.room
    }
  }

  /**
   * Built when the fragment is constructed, but it only touches binding while a touch is in
   * progress, and by then the view exists.
   */
  private val itemTouchListener =
    object : RecyclerView.OnItemTouchListener {

      override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        // Only move events trigger the request, so a plain tap still reaches the parent normally.
        // Once a drag starts, the parent stops intercepting for the rest of that gesture.
        if (e.action == MotionEvent.ACTION_MOVE) {
          binding.root.parent.requestDisallowInterceptTouchEvent(true)
        }
        // Returning false leaves the event with the day list's own scrolling; this listener never
        // consumes the gesture itself.
        return false
      }

      override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) = Unit

      override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) = Unit
    }
}
