/*
 * Shows one session's details and keeps them current by observing slices of the view model's
 * state. Once the view exists it attaches two list adapters, one for speakers and one for breakout
 * sessions. It turns header, row, speaker, survey and livestream clicks into navigation or view
 * model calls. It also subscribes to the lazy loading state, the session, its breakouts and
 * whether a livestream exists. Every slice drops nulls, and all but the lazy state skip repeated
 * values, so binding runs only when that slice changes. All flows and observers are scoped to the
 * view lifecycle, so they stop when the view is destroyed.
 */
package com.cs.feature.event.schedule.session

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.DividerItemDecoration
import com.bumptech.glide.Glide
import com.cs.data.date.DateFormat
import com.cs.data.date.FormatterType
import com.cs.data.date.TimeFormat
import com.cs.data.fullName
import com.cs.db.event.session.SessionEntity
import com.cs.db.event.session.SessionWithDay
import com.cs.db.event.speaker.SpeakerEntity
import com.cs.feature.event.R
import com.cs.feature.event.databinding.FragmentSessionBinding
import com.cs.feature.event.databinding.ItemSessionBinding
import com.cs.feature.event.databinding.ItemSpeakerBinding
import com.cs.ui.CSFragment
import com.cs.ui.ext.fromHtml
import com.cs.ui.ext.getDrawableCompat
import com.cs.ui.ext.glide.loadProfileIcon
import com.cs.ui.ext.setTextOrHide
import com.cs.ui.glide.GlideImageGetter
import com.cs.ui.recyclerview.SpaceItemDecoration
import com.cs.ui.recyclerview.adapter.SimpleListAdapter
import com.cs.ui.setUIState
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import org.threeten.bp.format.DateTimeFormatter
import reactivecircus.flowbinding.android.view.clicks

/**
 * Shows details about a session.
 */
@AndroidEntryPoint(CSFragment::class)
class SessionFragment: Hilt_SessionFragment(R.layout.fragment_session) {

  /**
   * Formats the session's day in the header. Header start and end times use timeFormatter below.
   */
  @Inject @DateFormat(FormatterType.Short) lateinit var dateFormatter: DateTimeFormatter
  @Inject lateinit var factory: SessionViewModel.Factory
  @Inject @TimeFormat lateinit var timeFormatter: DateTimeFormatter

  private val args: SessionFragmentArgs by navArgs()

  // View model built by the assisted factory from the navigation arguments
  private val viewModel: SessionViewModel by createViewModelLazy(
    SessionViewModel::class,
    { viewModelStore },
    factoryProducer = {
      object : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because factory.create always returns a SessionViewModel, whatever
         * modelClass asks for. This lazy only ever requests SessionViewModel.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = factory.create(args) as T
      }
    }
  )

  private val binding: FragmentSessionBinding by viewBinding(FragmentSessionBinding::bind)

  /**
   * Both adapters are built with the fragment, not the view, so they outlive a view recreation and
   * are reattached in onViewCreated.
   */
  private val speakerAdapter = SimpleListAdapter<SpeakerEntity, ItemSpeakerBinding>(
    ItemSpeakerBinding::inflate,
    ::bindSpeaker
  )

  private val sessionAdapter = SimpleListAdapter<SessionEntity, ItemSessionBinding>(
    ItemSessionBinding::inflate,
    ::bindBreakout
  )

  /**
   * Breakout rows use the formatter passed in the navigation arguments rather than the injected
   * timeFormatter. It is lazy because args can only be read once the fragment has its arguments.
   */
  private val timeFormat: DateTimeFormatter by lazy { args.timeFormat.value }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    with(binding.sessionSpeakers) {
      adapter = speakerAdapter
      addItemDecoration(SpaceItemDecoration(0, context))
    }

    with(binding.sessionBreakoutList) {
      adapter = sessionAdapter
      // The breakout list does not scroll by itself, so scroll gestures go to the enclosing
      // scrolling parent.
      isNestedScrollingEnabled = false
      addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply {
        setDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.greyDivider)))
      })
    }

    // Tapping a breakout opens this same screen for that session. It passes the current time
    // format along, so the new screen shows times the same way.
    sessionAdapter.clicks
      .map { SessionFragmentDirections.actionSessionFragmentSelf(it.item.id, args.timeFormat) }
      .onEach(findNavController()::navigate)
      .launchIn(viewLifecycleOwner.lifecycleScope)

    // Tapping the header goes back one step in the navigation stack.
    binding.sessionHeader.clicks
      .onEach { findNavController().navigateUp() }
      .launchIn(viewLifecycleOwner.lifecycleScope)

    speakerAdapter.clicks
      .map { it.item }
      .onEach(viewModel::speakerSelected)
      .launchIn(viewLifecycleOwner.lifecycleScope)

    with(viewModel) {
      // The 250 ms debounce drops lazy-state changes that are replaced within that window, so
      // only the last one is shown.
      watchStateValue { it.lazyState }
        .filterNotNull()
        .debounce(250)
        .asLiveData()
        .observe(viewLifecycleOwner) { binding.sessionLazy.setUIState(it) }

      watchStateValue { it.session }
        .filterNotNull()
        .distinctUntilChanged()
        .asLiveData()
        .observe(viewLifecycleOwner, ::updateSession)

      binding.sessionSurvey.clicks()
        .onEach { viewModel.toSurvey() }
        .launchIn(viewLifecycleOwner.lifecycleScope)

      binding.sessionLivestreamButton.clicks()
        .onEach { viewModel.toLiveStream() }
        .launchIn(viewLifecycleOwner.lifecycleScope)

      watchStateValue { it.session?.breakoutSessions }
        .filterNotNull()
        .distinctUntilChanged()
        .asLiveData()
        .observe(viewLifecycleOwner, ::updateBreakouts)

      // This maps to true when there is no livestream or no session yet. As a result the
      // livestream section stays hidden until a session with a livestream arrives.
      watchStateValue { it.session?.livestream == null }
        .filterNotNull()
        .distinctUntilChanged()
        .asLiveData()
        .observe(viewLifecycleOwner) {
          binding.sessionLivestream.visibility = if (it) View.GONE else View.VISIBLE
        }
    }
  }

  /**
   * The card is hidden when there are no breakouts. updateSession separately toggles the list
   * inside it from the same data.
   */
  private fun updateBreakouts(breakoutSessions: List<SessionEntity>) = with(binding) {
    sessionBreakoutCard.visibility = if (breakoutSessions.isEmpty()) View.GONE else View.VISIBLE
    sessionAdapter.submitList(breakoutSessions)
  }

  private fun updateSession(session: SessionWithDay) = with(binding) {
    sessionBreakoutList.visibility = if (session.breakoutSessions.isEmpty()) View.GONE else View.VISIBLE

    sessionSpeakers.visibility = if (session.speakers.isEmpty()) View.GONE else View.VISIBLE
    speakerAdapter.submitList(session.speakers)

    val details = session.entity
    sessionName.text = details.name
    sessionSurvey.visibility = if (details.hasSurvey) View.VISIBLE else View.GONE

    sessionDescription.visibility = if (details.description.isNullOrEmpty()) View.GONE else View.VISIBLE
    // Raw newlines are turned into <br> before HTML parsing, because HTML would otherwise collapse
    // them. For example, "a\nb" becomes "a<br>b". Embedded images are fetched through Glide into
    // this text view.
    sessionDescriptionText.text = details.description?.replace("\n", "<br>")
      ?.fromHtml(imageGetter = GlideImageGetter(binding.sessionDescriptionText))

    // The day date and the start and end times fill the three placeholders of date_time_range.
    sessionDate.text = getString(
      R.string.date_time_range,
      session.day.date.format(dateFormatter),
      details.startTime.format(timeFormatter),
      details.endTime.format(timeFormatter)
    )

    sessionSurvey.apply {
      if (details.hasSurvey) {
        // A completed survey disables the button and shows the green gradient with "Survey
        // Completed". An open survey keeps it enabled with the blue gradient and "Take Survey".
        // Without a survey these are left untouched and the button is hidden below.
        binding.sessionSurvey.isEnabled = !details.isSurveyComplete
        val (bg, text) = run {
          if (details.isSurveyComplete) R.drawable.survey_green_horizontal_gradient to "Survey Completed"
          else R.drawable.survey_blue_horizontal_gradient to "Take Survey"
        }
        binding.sessionSurvey.background = requireContext().getDrawableCompat(bg)
        binding.sessionSurvey.text = text
      }

      visibility = if (details.hasSurvey) View.VISIBLE else View.GONE
    }

    sessionLocation.setTextOrHide(details.room)
  }

  private fun bindBreakout(itemView: ItemSessionBinding, entity: SessionEntity) = with(itemView) {
    sessionStartTime.text = timeFormat.format(entity.startTime)
    sessionEndTime.text = timeFormat.format(entity.endTime)
    // Breakout rows never show the activity view that the shared row layout contains.
    sessionActivity.visibility = View.GONE
    sessionName.text = entity.name
  }

  private fun bindSpeaker(speakerBinding: ItemSpeakerBinding, speaker: SpeakerEntity) = with(speakerBinding) {
    speakerName.text = speaker.fullName
    speakerTitle.text = speaker.title

    // Passing the row's root view ties the Glide request to that view's lifecycle.
    Glide.with(speakerBinding.root).loadProfileIcon(speaker.smallImage).into(speakerIcon)
  }
}
