/*
 * Shows the livestreams of one event as a list and opens the detail screen for a tapped row. The
 * event id and livestream type come from the fragment's arguments. The repository's Rx stream is
 * turned into a flow that is collected for the view's lifetime. Each emitted list replaces the
 * adapter's contents and moves the lazy layout from loading to success, empty or error.
 */
package com.cs.feature.livestream.list

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.cs.api.event.livestream.LiveStreamableType
import com.cs.data.date.DateFormat
import com.cs.data.date.FormatterType
import com.cs.data.date.TimeFormat
import com.cs.db.event.livestream.LiveStreamEntity
import com.cs.feature.livestream.R
import com.cs.feature.livestream.databinding.FragmentLivestreamListBinding
import com.cs.repository.event.livestream.LivestreamRepository
import com.cs.ui.CSFragment
import com.cs.ui.UIState
import com.cs.ui.databinding.ItemHeaderTwoLineBinding
import com.cs.ui.ext.safeNavigate
import com.cs.ui.recyclerview.adapter.SimpleListAdapter
import com.cs.ui.setUIState
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.rx2.asFlow
import org.threeten.bp.format.DateTimeFormatter

/** The livestreams of an event (arguments eventId, type); a row opens the livestream. */
@AndroidEntryPoint(CSFragment::class)
class LivestreamListFragment : Hilt_LivestreamListFragment(R.layout.fragment_livestream_list) {

    @Inject
    lateinit var livestreamRepository: LivestreamRepository

    @Inject
    @DateFormat(FormatterType.Short)
    lateinit var dateFormatter: DateTimeFormatter

    @Inject
    @TimeFormat
    lateinit var timeFormatter: DateTimeFormatter

    private val binding by viewBinding(FragmentLivestreamListBinding::bind)
    /**
     * Rows are filled by bindLivestream, and each click the adapter emits carries the bound model.
     */
    private val adapter = SimpleListAdapter(ItemHeaderTwoLineBinding::inflate, ::bindLivestream)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val eventId = requireArguments().getInt("eventId")
        // Collectors run in the view lifecycle scope, so they stop when the view is destroyed even
        // if the fragment lives on.
        binding.livestreamListHeader.clicks.onEach { findNavController().navigateUp() }.launchIn(viewLifecycleOwner.lifecycleScope)
        binding.livestreamList.adapter = adapter
        adapter.clicks.onEach {
            // Passes the event id along with the tapped livestream's id, under the keys eventId
            // and livestreamId.
            findNavController().safeNavigate(
                R.id.action_livestreamListFragment_to_liveStreamDetailFragment,
                bundleOf("eventId" to eventId, "livestreamId" to it.model.id),
                null
            )
        }.launchIn(viewLifecycleOwner.lifecycleScope)
        // Loading is set before subscribing, so it stays until the first list arrives or the
        // stream fails.
        binding.livestreamListLazy.setUIState(UIState.Loading)
        // The type argument must have been put as a Serializable LiveStreamableType, or the cast
        // throws. Any upstream failure ends collection and shows the default error.
        livestreamRepository.getLivestreams(eventId, requireArguments().getSerializable("type") as LiveStreamableType).lists.asFlow()
            .onEach {
                adapter.submitList(it)
                // An empty list is shown as an error with its own empty message rather than as
                // success.
                binding.livestreamListLazy.setUIState(if (it.isEmpty()) UIState.Error(R.string.livestream_list_empty) else UIState.Success)
            }
            .catch { binding.livestreamListLazy.setUIState(UIState.Error(com.cs.ui.R.string.ui_error_default)) }
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }

    private fun bindLivestream(row: ItemHeaderTwoLineBinding, livestream: LiveStreamEntity) {
        row.title.text = livestream.name
        // For a stream from 18:00 to 20:00, the subtitle is the start date in short form, a comma,
        // then time_range filled with both times as the time formatter renders them. Only the
        // start's date appears.
        row.subtitle.text = livestream.startTime.format(dateFormatter) + ", " +
            getString(R.string.time_range, livestream.startTime.format(timeFormatter), livestream.endTime.format(timeFormatter))
    }
}
