/*
 * Shows a video meeting screen with a main speaker window, a grid of participant streams, and an
 * overlay of controls and meeting info. The view model is shared across the meeting navigation
 * graph. onViewCreated watches its state slices and renders them through the display methods, and
 * sends clicks back to it, the OpenTok publisher or the streams. Each stream owns one video view,
 * which moves between the main window and a grid cell, so displayActiveStream and bindStream must
 * agree on which one holds it. The menu and the speaker mic hide again after ControlDelay through
 * cancellable timer jobs.
 */
package com.cs.feature.meeting.virtual

import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.transition.TransitionManager
import com.amulyakhare.textdrawable.TextDrawable
import com.bumptech.glide.Glide
import com.cs.data.AppSchedulers
import com.cs.data.date.DateFormat
import com.cs.data.date.TimeFormat
import com.cs.feature.meeting.GridSpaceItemDecoration
import com.cs.feature.meeting.R
import com.cs.feature.meeting.databinding.FragmentVirtualMeetingBinding
import com.cs.feature.meeting.databinding.ItemStreamWindowBinding
import com.cs.ui.CSFragment
import com.cs.ui.ext.assistedNavGraphViewModel
import com.cs.ui.ext.fadeIn
import com.cs.ui.ext.fadeOut
import com.cs.ui.recyclerview.SpaceItemDecoration
import com.cs.ui.recyclerview.adapter.SimpleListAdapter
import com.cs.ui.route.AppRouter
import com.opentok.android.Publisher
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import org.threeten.bp.format.DateTimeFormatter
import reactivecircus.flowbinding.android.view.clicks

@AndroidEntryPoint(CSFragment::class)
class VirtualMeetingFragment : Hilt_VirtualMeetingFragment(R.layout.fragment_virtual_meeting) {

    @Inject
    lateinit var schedulers: AppSchedulers

    @Inject
    lateinit var viewModelFactory: VirtualMeetingViewModel.Factory

    /**
     * The qualifier picks the date formatter, which displayMeetingHeader uses for the start of the
     * time range.
     */
    @DateFormat
    @Inject
    lateinit var dateFormatter: DateTimeFormatter

    @Inject
    lateinit var appRouter: AppRouter

    /**
     * The qualifier picks the time formatter, which displayMeetingHeader uses for the end of the
     * time range.
     */
    @TimeFormat
    @Inject
    lateinit var timeFormatter: DateTimeFormatter

    internal val args: VirtualMeetingFragmentArgs by navArgs()

    /**
     * The view model is scoped to meeting_graph, so every destination in that graph shares one
     * instance. The exhibitor uid is passed only when the arguments mark this as an exhibitor
     * meeting, and null otherwise.
     */
    private val viewModel: VirtualMeetingViewModel by assistedNavGraphViewModel(R.id.meeting_graph) {
        viewModelFactory.create(args.meetingCode, if (args.isExhibitor) args.exhibitorUid else null)
    }

    private val binding by viewBinding(FragmentVirtualMeetingBinding::bind)

    /**
     * This is true once the stream count reaches ManyStreams. The span lookup reads it at layout
     * time and bindStream reads it at bind time, so it must be set before the adapter gets a new
     * list.
     */
    internal var hasManyStreams = false

    private lateinit var windowController: WindowInsetsControllerCompat

    /**
     * This is the pending auto-hide job for the menu. It is replaced only through
     * setShowControlsSubsription, so at most one hide timer is active.
     */
    private var showControlsSubsription: Job? = null

    /**
     * These three flags mirror what the layout currently shows. The setters compare against them
     * to decide whether to animate, so they must match the view state.
     */
    private var showControls = false

    private var showSpeakerControls = false

    private var showInfo = false

    private var showSpeakerControlsSubsription: Job? = null

    /**
     * Cancels the previous hide timer before storing the new one, so an older timer cannot hide
     * the menu early.
     */
    private fun setShowControlsSubsription(value: Job) {
        showControlsSubsription?.cancel()
        showControlsSubsription = value
    }

    private fun setShowSpeakerControlsSubsription(value: Job) {
        showSpeakerControlsSubsription?.cancel()
        showSpeakerControlsSubsription = value
    }

    /**
     * Acts only on a real change. Showing fades the mic in and starts a timer that calls back with
     * false after ControlDelay. Hiding fades it out. The flag is written after the animation so
     * the early check sees the old value.
     */
    private fun setShowSpeakerControls(value: Boolean) {
        if (showSpeakerControls != value) {
            val animator = if (value) {
                // Starting a new timer through the setter cancels any older one, so repeated taps
                // do not stack hide calls.
                setShowSpeakerControlsSubsription(
                    timer(ControlDelay)
                        .flowOn(Dispatchers.Unconfined)
                        .onEach {
                            setShowSpeakerControls(false)
                        }
                        .launchIn(viewLifecycleOwner.lifecycleScope)
                )
                binding.meetingVirtualMainSpeakerMic.fadeIn()
            } else {
                binding.meetingVirtualMainSpeakerMic.fadeOut()
            }
            addRunningAnimation(animator)
            animator.start()
        }
        showSpeakerControls = value
    }

    /**
     * Slides the menu with a delayed transition. When shown, its bottom is pinned to the parent's
     * bottom so it sits on screen. When hidden, its top is pinned to the parent's bottom so it
     * rests just below the screen. A touch while the menu is already shown does nothing, so the
     * running hide timer is not restarted.
     */
    private fun setShowControls(value: Boolean) {
        if (showControls != value) {
            TransitionManager.beginDelayedTransition(binding.root)
            run {
                val constraints = ConstraintSet()
                constraints.clone(binding.root)
                if (value) {
                    // The opposite edge is cleared first, because keeping both TOP and BOTTOM
                    // would center the menu between them instead of moving it.
                    constraints.clear(binding.meetingVirtualMenu.id, ConstraintSet.TOP)
                    constraints.connect(
                        binding.meetingVirtualMenu.id,
                        ConstraintSet.BOTTOM,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.BOTTOM,
                    )
                } else {
                    constraints.clear(binding.meetingVirtualMenu.id, ConstraintSet.BOTTOM)
                    constraints.connect(
                        binding.meetingVirtualMenu.id,
                        ConstraintSet.TOP,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.BOTTOM,
                    )
                }
                constraints.applyTo(binding.root)
            }
            if (value) {
                // Only showing schedules a hide. Hiding leaves the last timer in place, and if it
                // fires later it calls back with false, which is then a no-op.
                setShowControlsSubsription(
                    timer(ControlDelay)
                        .onEach {
                            setShowControls(false)
                        }
                        .launchIn(viewLifecycleOwner.lifecycleScope)
                )
            }
        }
        showControls = value
    }

    /**
     * When shown, the info panel's bottom constraint is cleared and the view is left to the
     * layout's other constraints. When hidden, its bottom is pinned to the parent's top, which
     * places it above the screen. Unlike the menu, it has no auto-hide timer.
     */
    private fun setShowInfo(value: Boolean) {
        if (showInfo != value) {
            TransitionManager.beginDelayedTransition(binding.root)
            run {
                val constraints = ConstraintSet()
                constraints.clone(binding.root)
                if (value) {
                    constraints.clear(binding.meetingVirtualInfo.id, ConstraintSet.BOTTOM)
                } else {
                    constraints.connect(
                        binding.meetingVirtualInfo.id,
                        ConstraintSet.BOTTOM,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.TOP,
                    )
                }
                constraints.applyTo(binding.root)
            }
        }
        showInfo = value
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The insets controller is bound to this view's window. It is lateinit, so goFullscreen
        // and endFullScreen depend on onViewCreated running before onResume.
        windowController = WindowInsetsControllerCompat(requireActivity().window, view)
        binding.meetingVirtualClicks.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                // Any touch on the overlay reveals the menu. Returning false lets the same touch
                // still reach the views underneath.
                setShowControls(true)
            }
            // Don't consume event
            false
        }

        binding.meetingVirtualButtonEnd.clicks()
            .onEach {
                findNavController().navigateUp()
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)
        binding.meetingVirtualMainSpeaker.clicks()
            .onEach {
                setShowSpeakerControls(!showSpeakerControls)
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)
        binding.meetingVirtualInfoParticipants.clicks()
            .onEach {
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)
        binding.meetingVirtualInfoShow.clicks()
            .onEach {
                setShowInfo(!showInfo)
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)
        binding.meetingVirtualSpeakersList.apply {
            adapter = streamAdapter
            layoutManager = streamLayoutManager
            (itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
        }
        // A tap on a grid cell passes that cell's Stream to the view model, which decides what
        // goes in the main window.
        streamAdapter.clicks
            .map { it.item }
            .onEach(viewModel::streamSelected)
            .launchIn(viewLifecycleOwner.lifecycleScope)

        val meetingVirtualSpeakers = binding.meetingVirtualSpeakers
        // A 250 ms debounce means that if the speakers state changes several times within 250 ms,
        // only the last value is applied.
        viewModel.watchStateValue { it.speakersState }
            .filterNotNull()
            .debounce(250L)
            .asLiveData()
            .observe(viewLifecycleOwner) { state ->
                meetingVirtualSpeakers.state = state
            }
        // Null is not filtered here, because a null active stream is how displayActiveStream hides
        // the main window.
        viewModel.watchStateValue { it.activeStream }
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) { stream ->
                displayActiveStream(stream)
            }
        viewModel.watchStateValue { it.streamState }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) { state: StreamState ->
                displayStreamState(state)
            }
        viewModel.watchStateValue { it.activeStreamAccount }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) { stream: Stream ->
                displayActiveStreamAccount(stream)
            }
        // Only the Exhibitor and Meeting header kinds are handled. Any other kind leaves the
        // current header text unchanged.
        viewModel.watchStateValue { it.header }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) { header: VirtualMeetingHeader ->
                if (header is VirtualMeetingHeader.Exhibitor) {
                    displayExhibitorHeader(header)
                } else if (header is VirtualMeetingHeader.Meeting) {
                    displayMeetingHeader(header)
                }
            }
        viewModel.watchStateValue { it.hideChatButton }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) { value: Boolean ->
                binding.meetingVirtualButtonChat.isVisible = !value
            }
        viewModel.watchStateValue { it.chatId }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) { value: String ->
                binding.meetingVirtualButtonChat.clicks()
                    .onEach {
                        appRouter.launchChat(value)
                    }
                    .launchIn(viewLifecycleOwner.lifecycleScope)
            }
        viewModel.watchStateValue { it.publisher }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) { publisher ->
                displayPublisher(publisher)
            }
        viewModel.watchStateValue { it.isPublishingSound }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) { value: Boolean ->
                binding.meetingVirtualButtonMic.isChecked = value
            }
        viewModel.watchStateValue { it.isPublishingVideo }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) { value: Boolean ->
                binding.meetingVirtualButtonCam.isChecked = value
            }
        // Null is kept on purpose: it hides the participants count, while true or false shows it
        // and sets whether it can be tapped.
        viewModel.watchStateValue { it.participantsClickable }
            .asLiveData()
            .observe(viewLifecycleOwner) { clickable: Boolean? ->
                binding.meetingVirtualInfoParticipants.apply {
                    if (clickable == null) {
                        visibility = View.GONE
                    } else {
                        isClickable = clickable
                        visibility = View.VISIBLE
                    }
                }
            }
        // A new view starts with the controls, the info and the speaker's mic hidden, as its
        // layout has them, so this call always runs the transition and starts the first auto-hide
        // timer.
        showControls = false
        showInfo = false
        showSpeakerControls = false
        setShowControls(true)
    }

    /**
     * The system bars are hidden only while the screen is resumed, and onPause shows them again,
     * so other screens keep their bars.
     */
    override fun onResume() {
        super.onResume()
        goFullscreen()
    }

    override fun onPause() {
        super.onPause()
        endFullScreen()
    }

    /**
     * The adapter is built with method references, so binding runs through bindStream and can read
     * the fragment's state and view model.
     */
    private val streamAdapter = SimpleListAdapter<Stream, ItemStreamWindowBinding>(
        ::inflateStreamBinding,
        ::bindStream,
    )

    /**
     * The StreamState destructures into an optional updated stream and the full list. The count is
     * applied first so the span size and decoration are right before layout. After the diff is
     * committed, the updated stream's position is notified so its cell rebinds even if the diff
     * saw no change.
     */
    private fun displayStreamState(streams: StreamState) {
        val (updated, streamList) = streams
        updateNumberOfStreams(streamList.size)
        streamAdapter.submitList(streamList) {
            updated?.let { updatedStream ->
                streamAdapter.notifyItemChanged(streamAdapter.currentList.indexOf(updatedStream))
            }
        }
    }

    /**
     * Loads the participant's icon. If the load fails, it shows a round black badge with the
     * upper-cased first letter of the name in bold white.
     */
    private fun displayActiveStreamAccount(account: Stream) {
        Glide.with(this)
            .load(account.participantIcon)
            .error(
                TextDrawable.builder()
                    .beginConfig()
                    .textColor(Color.WHITE)
                    .bold()
                    .toUpperCase()
                    .endConfig()
                    .buildRound(account.participantName.first().toString(), Color.BLACK)
            )
            .into(binding.meetingVirtualMainSpeakerNoFeedIcon)
    }

    /**
     * Each button click flips the publisher's current audio or video flag, so the button state
     * follows from publishAudio and publishVideo rather than being set here.
     */
    private fun displayPublisher(publisher: Publisher) {
        binding.meetingVirtualButtonMic.clicks()
            .onEach {
                publisher.publishAudio = !publisher.publishAudio
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)
        binding.meetingVirtualButtonCam.clicks()
            .onEach {
                publisher.publishVideo = !publisher.publishVideo
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }

    /**
     * Exhibitor meetings have no schedule, so the date line is hidden instead of being left with
     * old text.
     */
    private fun displayExhibitorHeader(exhibitorInfo: VirtualMeetingHeader.Exhibitor) {
        binding.meetingVirtualInfoName.text = exhibitorInfo.exhibitorName
        binding.meetingVirtualInfoDate.visibility = View.GONE
    }

    private fun displayMeetingHeader(meetingInfo: VirtualMeetingHeader.Meeting) {
        binding.meetingVirtualInfoName.text = meetingInfo.meetingName
        binding.meetingVirtualInfoDate.visibility = View.VISIBLE
        // The start and end are formatted separately, with the date for the start and the time for
        // the end, then placed into the time_range string.
        binding.meetingVirtualInfoDate.text = getString(
            R.string.time_range,
            dateFormatter.format(meetingInfo.startDate),
            timeFormatter.format(meetingInfo.endDate),
        )
    }

    /**
     * This is a getter, so each read builds a new two-column GridLayoutManager. The lookup returns
     * span 1 when there are many streams, which gives two cells per row; otherwise it returns span
     * 2, which gives one per row. For example, 4 streams lay out as 4 rows and 5 streams as 3
     * rows.
     */
    private val streamLayoutManager get() = run {
        GridLayoutManager(requireContext(), 2).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int = if (hasManyStreams) 1 else 2
            }
        }
    }

    /**
     * Both decorations are created lazily and reused, so the identity check in
     * updateNumberOfStreams can tell which one is installed.
     */
    private val smallItemDecoration by lazy {
        SpaceItemDecoration(1, requireContext())
    }
    private val manyItemDecoration by lazy {
        GridSpaceItemDecoration(requireContext())
    }

    /**
     * The list keeps one decoration at index 0. It is swapped only when the stream count crosses
     * ManyStreams, and added when none is there yet. For example, going from 4 to 5 streams
     * replaces the small spacing with the grid spacing.
     */
    private fun updateNumberOfStreams(numberOfStreams: Int) {
        binding.meetingVirtualInfoParticipants.text = numberOfStreams.toString()
        hasManyStreams = numberOfStreams >= ManyStreams
        val itemDecoration =
            if (hasManyStreams) manyItemDecoration
            else smallItemDecoration
        binding.meetingVirtualSpeakersList.apply {
            if (itemDecorationCount > 0 && getItemDecorationAt(0) != itemDecoration) {
                removeItemDecorationAt(0)
                addItemDecoration(itemDecoration)
            } else if (itemDecorationCount == 0) {
                addItemDecoration(itemDecoration)
            }
        }
    }

    /**
     * With no active stream, the main speaker area is hidden. Otherwise the main window shows
     * either the video or the no-feed icon, depending on hasVideo.
     */
    private fun displayActiveStream(activeStream: Stream?) {
        binding.meetingVirtualMainSpeaker.visibility = if (activeStream == null) View.GONE else View.VISIBLE

        activeStream?.let { stream ->
            binding.meetingVirtualMainSpeakerWindow.visibility = if (stream.hasVideo) View.VISIBLE else View.GONE
            binding.meetingVirtualMainSpeakerNoFeed.visibility = if (stream.hasVideo) View.GONE else View.VISIBLE

            binding.meetingVirtualMainSpeakerMic
                .clicks()
                .onEach {
                    // The mic toggle's checked state is passed to the stream as its audio
                    // subscription choice.
                    stream.onSubscribeToAudio(binding.meetingVirtualMainSpeakerMic.isChecked)
                }
                .launchIn(viewLifecycleOwner.lifecycleScope)
            stream.onVisibilityChanged(true)

            // A stream's view can have only one parent. If the main window does not hold it yet,
            // it is detached from its grid cell and placed at index 0. Then the whole grid
            // rebinds, so the cell that lost the view switches to its name label.
            if (binding.meetingVirtualMainSpeakerWindow.indexOfChild(stream.view) == -1) {
                stream.view.removeFromParent()
                binding.meetingVirtualMainSpeakerWindow.replaceViewAt(0, stream.view)
                stream.view.visibility = if (stream.hasVideo) View.VISIBLE else View.GONE
                streamAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Each cell shows the name, with " (You)" added for the user's own stream. Text and icon are
     * small or normal depending on hasManyStreams. The root is tagged with the stream id.
     */
    private fun bindStream(itemBinding: ItemStreamWindowBinding, stream: Stream) {
        val name = if (stream.isUser) stream.participantName + " (You)" else stream.participantName
        // getDimension returns pixels, which is why the text sizes below are set with
        // COMPLEX_UNIT_PX.
        val (textSize, iconSize) = if (hasManyStreams) {
            resources.getDimension(R.dimen.virtual_meeting_text_small) to
                resources.getDimension(R.dimen.virtual_meeting_icon_small)
        } else {
            resources.getDimension(R.dimen.virtual_meeting_text) to
                resources.getDimension(R.dimen.virtual_meeting_icon)
        }
        itemBinding.root.tag = stream.id
        itemBinding.windowNoFeedName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        itemBinding.windowFeedName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        itemBinding.windowFeedMuted.updateLayoutParams<ViewGroup.LayoutParams> {
            height = iconSize.toInt()
        }
        itemBinding.windowNoFeedName.text = name
        itemBinding.windowFeedName.text = name
        itemBinding.windowFeedMuted.visibility = if (stream.hasAudio) View.GONE else View.VISIBLE

        // The stream forced into the main window gets a white stroke and a name label. It keeps
        // its video view out of the cell, so the main window stays its only parent.
        val forcedActiveStream = viewModel.currentState.forcedActiveStream
        if (forcedActiveStream?.id == stream.id) {
            // Stream forced into the main window
            itemBinding.windowFeedName.visibility = View.GONE
            itemBinding.windowNoFeedName.visibility = View.VISIBLE
            itemBinding.root.strokeColor = requireContext().getColor(R.color.white)
        } else {
            // When nothing is forced, the stream the view model marks active is treated the same
            // way but with a grey stroke. The early return skips moving its view into the cell.
            if (viewModel.currentState.forcedActiveStream == null &&
                viewModel.currentState.streams.activeStream?.id == stream.id
            ) {
                // Stream currently shown in the main window
                itemBinding.windowFeedName.visibility = View.GONE
                itemBinding.windowNoFeedName.visibility = View.VISIBLE
                itemBinding.root.strokeColor = requireContext().getColor(R.color.inactiveGrey)
                return
            }
            // Transparent clears a stroke left on a recycled holder.
            itemBinding.root.strokeColor = Color.TRANSPARENT
            itemBinding.windowNoFeedName.visibility = if (!stream.hasVideo) View.VISIBLE else View.GONE
            itemBinding.windowFeedName.visibility = if (stream.hasVideo) View.VISIBLE else View.GONE
            // Any other stream takes its view back into this cell if another parent holds it,
            // which is how a stream leaving the main window gets its video back in the grid.
            if (itemBinding.windowContainer.indexOfChild(stream.view) == -1) {
                stream.view.removeFromParent()
                itemBinding.windowContainer.replaceViewAt(0, stream.view)
                stream.view.visibility = if (stream.hasVideo) View.VISIBLE else View.GONE
            }
            stream.view.visibility = if (stream.hasVideo) View.VISIBLE else View.GONE
        }
    }

    private fun inflateStreamBinding(
        inflater: LayoutInflater,
        parent: ViewGroup,
        attachToParent: Boolean,
    ): ItemStreamWindowBinding = ItemStreamWindowBinding.inflate(inflater, parent, attachToParent)

    /**
     * Hides both status and navigation bars. A swipe shows them briefly, and they hide again on
     * their own.
     */
    private fun goFullscreen() {
        windowController.hide(
            WindowInsetsCompat.Type.systemBars()
        )
        windowController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    private fun endFullScreen() {
        windowController.show(WindowInsetsCompat.Type.systemBars())
    }

    companion object {
        /**
         * ControlDelay is 5000 ms, the time before the menu and speaker mic hide themselves.
         * ManyStreams is 5, the count at which the grid switches to two columns and smaller text.
         */
        private const val ControlDelay = 5000L
        private const val ManyStreams = 5
    }
}
