package com.cs.feature.meeting.create

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.bumptech.glide.Glide
import com.cs.api.tag.TagContext
import com.cs.data.date.DateFormat
import com.cs.data.date.TimeFormat
import com.cs.db.account.AccountEntity
import com.cs.feature.meeting.R
import com.cs.feature.meeting.create.CreateMeetingContract.Event
import com.cs.feature.meeting.create.CreateMeetingContract.Form
import com.cs.feature.meeting.databinding.FragmentCreateMeetingBinding
import com.cs.feature.meeting.databinding.ItemParticipantIconBinding
import com.cs.ui.AppResults
import com.cs.ui.CSFragment
import com.cs.ui.dialog.DialogLayout
import com.cs.ui.ext.assistedNavGraphViewModel
import com.cs.ui.ext.glide.loadThemedProfileIcon
import com.cs.ui.ext.safeNavigate
import com.cs.ui.lazy.LazyButton
import com.cs.ui.recyclerview.adapter.SimpleListAdapter
import com.cs.ui.route.AppRouter
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.format.DateTimeFormatter
import reactivecircus.flowbinding.android.view.clicks
import reactivecircus.flowbinding.android.widget.textChanges

/**
 * Screen that allows the user to [submit][CreateMeetingViewModel.submitMeeting] a new meeting.
 */
@AndroidEntryPoint(CSFragment::class)
class CreateMeetingFragment : Hilt_CreateMeetingFragment(R.layout.fragment_create_meeting) {
    private val binding: FragmentCreateMeetingBinding by viewBinding(FragmentCreateMeetingBinding::bind)
    @Inject lateinit var appRouter: AppRouter

    @DateFormat @Inject lateinit var dateFormatter: DateTimeFormatter
    @TimeFormat @Inject lateinit var timeFormat: DateTimeFormatter

    private val args: CreateMeetingFragmentArgs by navArgs()

    @Inject lateinit var factory: CreateMeetingViewModel.Factory
    /**
     * Scoped to create_meeting_graph, so the add-participants screen shares this view model and
     * the form survives navigating there and back.
     */
    private val viewModel by assistedNavGraphViewModel<CreateMeetingViewModel>(R.id.create_meeting_graph) {
        factory.create(it, args)
    }

    /** The lazy button used to submit the meeting, showing the current submit state. */
    private lateinit var lazyButton: LazyButton

    /** Adapter showing the icon of each participant [AccountEntity] of the meeting. */
    private val participantAdapter: SimpleListAdapter<AccountEntity, ItemParticipantIconBinding> =
        SimpleListAdapter(ItemParticipantIconBinding::inflate, ::bindParticipant)

    /** The default text to place in the date button. */
    private val defaultDateText: String by lazy {
        "Select date"
    }

    /**
     * Sets the [day] value of this [CreateMeetingFragment] and shows it on the date button.
     */
    private fun setDay(day: LocalDate) {
        this.day = day
        binding.createMeetingDateButton.text = dateFormatter.format(day)
    }

    /** The field for the day based on the value of [setDay]. */
    private var day: LocalDate = LocalDate.now()

    /** The default text to place in the time buttons. */
    private val defaultTimeText: String by lazy {
        "Select time"
    }

    /**
     * Sets the [startTime] value of this fragment and shows it on the start time button.
     */
    private fun setStartTime(time: LocalTime) {
        this.startTime = time
        binding.createMeetingStartTimeButton.text = timeFormat.format(time)
    }

    /** The field for the [startTime] based on the value of [setStartTime]. */
    private var startTime: LocalTime = LocalTime.now()

    /**
     * Sets the [endTime] value of this fragment and shows it on the end time button.
     */
    private fun setEndTime(time: LocalTime) {
        this.endTime = time
        binding.createMeetingEndTimeButton.text = timeFormat.format(time)
    }

    /** The field for the [endTime] based on the value of [setEndTime]. */
    private var endTime: LocalTime = LocalTime.now().plusHours(1)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered in onCreate, not onViewCreated, so the listener is added once per fragment,
        // not again each time the view is recreated.
        AppResults.AddTags.listen(this, viewModel::setTags)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ViewCompat.setElevation(binding.meetingCreateHeader, 8f)
        binding.createMeetingParticipantsRecyclerView.adapter = participantAdapter

        // Built here because it wraps a view of the current binding, which is replaced on each
        // view creation.
        lazyButton = LazyButton(binding.meetingCreateCreate)

        merge(
            binding.meetingCreateProvidingBtn.clicks().map { TagContext.ProvidingTags },
            binding.meetingCreateSeekingBtn.clicks().map { TagContext.SeekingTags }
        ).onEach(viewModel::toAddTags)
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // Cancel and the header both leave the screen without submitting.
        binding.meetingCreateCancel.clicks().onEach { findNavController().navigateUp() }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        binding.meetingCreateHeader.clicks.onEach { findNavController().navigateUp() }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // Clicking a participant icon removes that participant.
        participantAdapter.clicks.map { it.item }
            .onEach(viewModel::removeParticipant)
            .launchIn(viewLifecycleOwner.lifecycleScope)

        binding.meetingCreateCreate.clicks().onEach { viewModel.submitMeeting() }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        binding.createMeetingAddParticipantsButton.clicks().onEach {
            // Passes this screen's own arguments on to the add-participants screen.
            findNavController().safeNavigate(
                R.id.action_createMeetingFragment_to_addParticipantsFragment,
                arguments,
                null
            )
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        // The date and time sources emit only after a picker choice. flatMapLatest cancels the
        // previous picker flow on each click, which dismisses its still-open dialog. The button
        // text is updated before the value reaches the form.
        combineToForm(
            binding.meetingCreateNameEdit.textChanges()
                .map { it.toString() },
            binding.meetingCreateDetailsEdit.textChanges()
                .map { it.toString() },
            binding.meetingCreateLocationEdit.textChanges()
                .map { it.toString() },
            binding.createMeetingDateButton.clicks()
                .flatMapLatest { getDate(day) }
                .map { setDay(it); it },
            binding.createMeetingStartTimeButton.clicks()
                .flatMapLatest { getTime(startTime) }
                .map { setStartTime(it); it },
            binding.createMeetingEndTimeButton.clicks()
                .flatMapLatest { getTime(endTime) }
                .map { setEndTime(it); it }
        )
            .onEach(viewModel::updateForm).launchIn(viewLifecycleOwner.lifecycleScope)

        viewModel.watchStateValue { it.invitations?.toList() }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner, participantAdapter::submitList)

        // The create button is enabled only while the state's submit flag is true.
        viewModel.watchStateValue { it.submit }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner, binding.meetingCreateCreate::setEnabled)

        // The text fields both feed the form and are set from it, so a write here re-emits through
        // textChanges. distinctUntilChanged stops the loop once a round trip yields an equal form.
        viewModel.watchStateValue { it.form }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner, ::updateForm)

        // No distinctUntilChanged here. Any state that is replaced within 250 ms is dropped, and
        // only the last one is shown.
        viewModel.watchStateValue { it.lazyButtonState }
            .filterNotNull()
            .debounce(250L)
            .asLiveData()
            .observe(viewLifecycleOwner) { lazyButton.setState(it) }

        // A repeated identical error does not toast again unless a different value arrives in
        // between.
        viewModel.watchStateValue { it.submitError }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) {
                Toast.makeText(
                    requireContext(),
                    it.getString(requireContext()),
                    Toast.LENGTH_SHORT
                ).show()
            }

        viewModel.watchStateValue { it.providingTags }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) {
                binding.meetingCreateProvidingBadge.text = it.toString()
            }

        viewModel.watchStateValue { it.seekingTags }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) {
                binding.meetingCreateSeekingBadge.text = it.toString()
            }

        viewModel.events.filterIsInstance<Event.Dismiss>().asLiveData().observe(viewLifecycleOwner) {
            promptDismissal()
        }
    }

    /** Responsible for binding an already existing [AccountEntity] for a participant. */
    private fun bindParticipant(itemBinding: ItemParticipantIconBinding, account: AccountEntity) {
        Glide.with(itemBinding.root)
            .loadThemedProfileIcon(account, requireContext())
            .into(itemBinding.participantIconCIV)
    }

    /** Updates the operational form of the [CreateMeetingFragment] (e.g. [setDay]). */
    private fun updateForm(form: Form?) {
        // With no form only the button labels reset. day, startTime and endTime keep their values
        // and still seed the pickers.
        if (form == null) {
            binding.createMeetingDateButton.text = defaultDateText
            binding.createMeetingStartTimeButton.text = defaultTimeText
            binding.createMeetingEndTimeButton.text = defaultTimeText
        } else {
            setDay(form.day)
            setStartTime(form.startTime)
            setEndTime(form.endTime)
            binding.meetingCreateNameEdit.setDistinctText(form.name)
            binding.meetingCreateDetailsEdit.setDistinctText(form.description)
            binding.meetingCreateLocationEdit.setDistinctText(form.location)
        }
    }

    /**
     * Allows the user to choose a day for the meeting starting at the [workingDay] value.
     *
     * Returns a [Flow] of the chosen days; the dialog is dismissed once the flow is closed.
     */
    private fun getDate(workingDay: LocalDate): Flow<LocalDate> =
        callbackFlow {
            // DatePickerDialog counts months from 0 and LocalDate from 1, so March is passed as 2
            // and a picked 2 becomes month 3.
            val datePickerDialog = DatePickerDialog(
                requireContext(),
                R.style.Dialog,
                { _, year, month, dayOfMonth ->
                    launch { send(LocalDate.of(year, month + 1, dayOfMonth)) }
                },
                workingDay.year,
                workingDay.monthValue - 1,
                workingDay.dayOfMonth
            )
            // Set before show so days before today cannot be picked.
            datePickerDialog.datePicker.minDate = Instant.now().toEpochMilli()
            datePickerDialog.show()
            // Keeps the flow open for repeated picks; the dialog is dismissed when collection
            // stops, e.g. the view is destroyed or flatMapLatest moves on after another button
            // click.
            awaitClose { datePickerDialog.dismiss() }
        }

    /**
     * Allows the user to choose a time for the meeting starting at the [workingTime] value.
     *
     * Returns a [Flow] of the chosen times; the dialog is dismissed once the flow is closed.
     */
    private suspend fun getTime(workingTime: LocalTime): Flow<LocalTime> =
        callbackFlow {
            val timePickerDialog = TimePickerDialog(
                requireContext(),
                R.style.Dialog,
                { _, hour, minute -> launch { send(LocalTime.of(hour, minute)) } },
                workingTime.hour,
                workingTime.minute,
                false
            )
            timePickerDialog.show()
            awaitClose { timePickerDialog.dismiss() }
        }

    /** Shows a dialog confirming that the meeting has been created, then navigates up. */
    private fun promptDismissal() {
        DialogLayout.successDialog(
            requireContext(),
            R.string.meeting_created,
            onDismiss = { findNavController().navigateUp() }
        ).show()
    }
}
