/*
 * Shows one livestream's details and passes user actions to LivestreamDetailViewModel, which is
 * built from the livestreamId navigation argument. View-model state is read through
 * watchStateValue selectors. The livestream entity fills the name, date, times and stream
 * credentials, and the lazy state drives the loading layout. One-off events are filtered by type
 * and either open a website or navigate to playback. Header and button clicks are collected in the
 * view lifecycle scope, while the calendar and clipboard clicks are wired inside updateLivestream
 * using the entity passed to that call.
 */
package com.cs.feature.livestream.detail

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.view.View
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.cs.data.date.FormatterType
import com.cs.data.date.TimeFormat
import com.cs.data.toZoned
import com.cs.db.event.livestream.LiveStreamEntity
import com.cs.feature.livestream.R
import com.cs.feature.livestream.databinding.FragmentLivestreamDetailBinding
import com.cs.ui.CSFragment
import com.cs.ui.ext.safeNavigate
import com.cs.ui.ext.savedViewModel
import com.cs.ui.ext.toCalendar
import com.cs.ui.ext.toWebsite
import com.cs.ui.route.AppRouter
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.TextStyle
import reactivecircus.flowbinding.android.view.clicks

@AndroidEntryPoint(CSFragment::class)
class LiveStreamDetailFragment :
    Hilt_LiveStreamDetailFragment(R.layout.fragment_livestream_detail) {

    @Inject
    lateinit var appRouter: AppRouter

    /**
     * Formats the start of the time range with the Short style, while the end uses the
     * unparameterised TimeFormat qualifier, so the two sides of the range can be formatted
     * differently.
     */
    @Inject
    @TimeFormat(FormatterType.Short)
    lateinit var timeFormatterStart: DateTimeFormatter

    @Inject
    @TimeFormat
    lateinit var timeFormatterEnd: DateTimeFormatter

    @Inject
    lateinit var factory: LivestreamDetailViewModel.Factory

    @Inject
    lateinit var clipboardManager: ClipboardManager

    internal val args: LiveStreamDetailFragmentArgs by navArgs()
    /**
     * The factory receives only the livestream id; the event id stays in args and is read only
     * when navigating to playback.
     */
    internal val viewModel: LivestreamDetailViewModel by savedViewModel { factory.create(args.livestreamId) }
    private val binding: FragmentLivestreamDetailBinding by viewBinding(FragmentLivestreamDetailBinding::bind)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These collectors run in the view lifecycle scope and are suspended while the view is
        // below STARTED.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            binding.livestreamHeader.clicks.onEach { findNavController().navigateUp() }.launchIn(this)
            binding.livestreamButton.clicks().onEach { viewModel.onLivestreamClicked() }.launchIn(this)
        }

        // filterNotNull leaves the screen unchanged until a livestream exists, and
        // distinctUntilChanged skips re-rendering when the selector emits an equal entity.
        viewModel.watchStateValue { it.livestream }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner, ::updateLivestream)

        viewModel.watchStateValue { it.lazyState }
            .filterNotNull()
            .debounce(250)
            .asLiveData()
            .observe(viewLifecycleOwner, LiveStreamLazyStateObserver(binding.livestreamLazy))

        viewModel.events.filterIsInstance<LiveStreamDetailEvent.ToWebsite>()
            .asLiveData()
            .observe(viewLifecycleOwner) { event ->
                toWebsite(event.uri)
            }
        viewModel.events.filterIsInstance<LiveStreamDetailEvent.ToLiveStreamPlayback>()
            .asLiveData()
            .observe(viewLifecycleOwner) {
                // Playback needs both ids, so they are taken from this screen's arguments rather
                // than from the event.
                findNavController().safeNavigate(
                    LiveStreamDetailFragmentDirections.actionLiveStreamDetailFragmentToLiveStreamPlaybackFragment(
                        eventId = args.eventId,
                        livestreamId = args.livestreamId
                    )
                )
            }
    }

    private fun updateLivestream(livestream: LiveStreamEntity) {
        binding.livestreamName.text = livestream.name

        binding.livestreamDescriptionGroup.visibility = View.GONE
        // Credentials are shown only as a pair: a stream id with a null or empty password hides
        // the whole group.
        binding.livestreamMetaGroup.visibility =
            if (livestream.streamId.isNullOrEmpty() || livestream.streamPassword.isNullOrEmpty()) {
                View.GONE
            } else {
                View.VISIBLE
            }
        binding.livestreamMetaStreamId.text = livestream.streamId
        binding.livestreamMetaPassword.text = livestream.streamPassword

        // Start and end are placed in the device's default zone before any field is read, so the
        // day, month and times come from the same zoned values.
        val zone = ZoneId.systemDefault()
        val startTime = livestream.startTime.atZone(zone)
        val endTime = livestream.endTime.atZone(zone)
        binding.livestreamDay.text = startTime.dayOfMonth.toString()
        binding.livestreamMonth.text =
            startTime.month.getDisplayName(TextStyle.SHORT, Locale.getDefault())
        binding.livestreamTime.text = getString(
            R.string.time_range,
            startTime.format(timeFormatterStart),
            endTime.format(timeFormatterEnd)
        )

        binding.livestreamParticipants.visibility = View.GONE

        binding.livestreamAddToCalendar.clicks()
            .onEach {
                toCalendar(
                    start = livestream.startTime.toZoned(),
                    end = livestream.endTime.toZoned(),
                    title = livestream.name,
                    content = ""
                )
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // Copies the stream id to the clipboard
        binding.livestreamMeta.clicks().onEach {
            // The clip is labelled with the livestream name and contains only the stream id, not
            // the password.
            clipboardManager.setPrimaryClip(
                ClipData.newPlainText(livestream.name, livestream.streamId)
            )
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }
}
