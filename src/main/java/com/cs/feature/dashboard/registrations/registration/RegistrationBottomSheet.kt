/*
 * Shows one registration in a bottom sheet, built from the registration id passed in its
 * arguments: attendee and payment details, price tiers, breakout sessions, event date and
 * location, and a QR code. Each piece of view-model state is watched as its own flow, bound to the
 * view lifecycle, and rendered as it arrives. Clicks go to the view model (save image, open
 * location), and its Location and Dismiss events come back to start an activity or close the
 * sheet. The latest QR bitmap is kept in a field so a tap can enlarge it. Saving waits on a
 * permission result that the launcher relays through a shared flow.
 */
package com.cs.feature.dashboard.registrations.registration

import android.Manifest
import android.app.Dialog
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.cs.data.date.DateFormat
import com.cs.db.event.session.SessionEntity
import com.cs.db.registration.Registration
import com.cs.db.registration.RegistrationPriceTier
import com.cs.feature.dashboard.R
import com.cs.feature.dashboard.databinding.DialogRegistrationPriceTierBinding
import com.cs.feature.dashboard.databinding.FragmentRegistrationBinding
import com.cs.feature.dashboard.databinding.ItemPriceTierBinding
import com.cs.feature.dashboard.databinding.ItemRegistrationSessionBinding
import com.cs.ui.CSBottomSheetDialogFragment
import com.cs.ui.dialog.DialogLayout
import com.cs.ui.ext.assistedViewModel
import com.cs.ui.recyclerview.adapter.SimpleListAdapter
import com.cs.ui.setUIState
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.threeten.bp.format.DateTimeFormatter
import reactivecircus.flowbinding.android.view.clicks

/**
 * Hilt generates the base class, so fields marked with Inject are filled before the view model or
 * date formatter is first used.
 */
@AndroidEntryPoint(CSBottomSheetDialogFragment::class)
class RegistrationBottomSheet : Hilt_RegistrationBottomSheet(R.layout.fragment_registration) {
    @Inject
    lateinit var viewModelFactory: RegistrationViewModel.Factory

    @Inject
    @DateFormat
    lateinit var dateFormat: DateTimeFormatter

    internal val binding: FragmentRegistrationBinding by viewBinding(FragmentRegistrationBinding::bind)
    /**
     * The view model is created lazily by the injected factory with registrationId, so it must not
     * be touched before injection or without arguments.
     */
    private val viewModel: RegistrationViewModel by assistedViewModel { viewModelFactory.create(registrationId) }

    private val priceTierAdapter = SimpleListAdapter(
        ItemPriceTierBinding::inflate,
        ::bindPriceTier
    )
    /**
     * Read from the navigation arguments on first use; requireArguments throws if the sheet was
     * shown without a bundle.
     */
    internal val registrationId by lazy { RegistrationBottomSheetArgs.fromBundle(requireArguments()).registrationId }

    private val sessionAdapter = SimpleListAdapter(
        ItemRegistrationSessionBinding::inflate,
        ::bindSession
    )

    /**
     * Most recent QR bitmap from state, kept for the enlarge dialog; null until one arrives and
     * again after the view is destroyed.
     */
    private var qrCode: Bitmap? = null

    /**
     * With replay 0, a result emitted while nothing collects is lost; the save chain collects it
     * because it switches to this flow right after launching the request.
     */
    internal val permissionFlow = MutableSharedFlow<Boolean>(replay = 0)
    /**
     * Registered as a field initializer so registration happens before the fragment is created, as
     * the activity-result API requires.
     */
    internal val permissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { savePermission ->
            lifecycleScope.launchWhenCreated {
                permissionFlow.emit(savePermission)
            }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Nested scrolling is turned off so the list does not scroll on its own inside the sheet's
        // content.
        binding.registrationPriceTierList.run {
            isNestedScrollingEnabled = false
            adapter = priceTierAdapter
        }

        binding.registrationBreakoutsList.run {
            isNestedScrollingEnabled = false
            adapter = sessionAdapter
        }

        // Each tapped tier opens a detail dialog for that item's model.
        priceTierAdapter.clicks
            .onEach { displayDialog(it.model) }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        binding.registrationQr
            .clicks()
            .onEach {
                // Taps before a QR bitmap exists are ignored.
                val qrCode = qrCode ?: return@onEach
                // imageDialog may return null, in which case nothing is shown.
                DialogLayout.imageDialog(qrCode, requireContext())?.show()
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // Saving the QR code only proceeds once the storage permission is granted; from Android 10
        // on the app's own files need none (and from 13 on it is always denied), so none is asked.
        binding.registrationSave
            .clicks()
            .flatMapLatest {
                // flatMapLatest means a second tap drops any wait on an earlier permission result;
                // denials are then removed by the filter below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return@flatMapLatest flowOf(true)
                permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                permissionFlow
            }
            .filter { it }
            .onEach { viewModel.saveImage() }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        binding.registrationHeader.clicks
            .onEach { dismissAllowingStateLoss() }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        binding.registrationEventLocation
            .clicks()
            .onEach { viewModel.toLocation() }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // Null state values are skipped in every watcher here, so a view keeps its last value
        // rather than being cleared.
        viewModel.watchStateValue(RegistrationContract.State::uiState)
            .filterNotNull()
            .onEach(binding.registrationLazy::setUIState)
            .launchIn(viewLifecycleOwner.lifecycleScope)

        viewModel.watchStateValue(RegistrationContract.State::registration)
            .filterNotNull()
            .onEach(::displayRegistration)
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // Overwrites the location text set by displayRegistration once a location is loaded
        // separately.
        viewModel.watchStateValue(RegistrationContract.State::location)
            .filterNotNull()
            .onEach { location -> binding.registrationEventLocation.text = location.address }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // The bitmap is both stored for the click dialog and drawn into the view, with corners
        // rounded by 8 pixels.
        viewModel.watchStateValue(RegistrationContract.State::handledQRCode)
            .filterNotNull()
            .onEach { bitmap ->
                qrCode = bitmap

                Glide.with(this@RegistrationBottomSheet)
                    .load(bitmap)
                    .apply(RequestOptions.bitmapTransform(RoundedCorners(8)))
                    .into(binding.registrationQr)
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        viewModel.events
            .filterIsInstance<RegistrationContract.Event.Location>()
            .onEach { startActivity(it.intent) }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        viewModel.events
            .filterIsInstance<RegistrationContract.Event.Dismiss>()
            .onEach { dismissAllowingStateLoss() }
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }

    /**
     * Drops the bitmap reference with the view; a recreated view shows the QR again only when
     * state emits it.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        qrCode = null
    }

    /**
     * Hides the price tier title and list when there are no tiers; breakouts follow the same rule.
     */
    internal fun displayRegistration(registration: Registration) {
        val priceTiers = registration.priceTiers
        binding.registrationPriceTierSubtitle.isVisible = priceTiers.isNotEmpty()
        binding.registrationPriceTierList.isVisible = priceTiers.isNotEmpty()
        priceTierAdapter.submitList(priceTiers)

        val entity = registration.entity
        binding.registrationName.text = entity.fullName
        binding.registrationConfirmation.text = entity.confirmationNumber
        binding.registrationRegistrantType.isVisible = !entity.registrantTypeId.isNullOrBlank()
        binding.registrationType.text = entity.registrantTypeId
        // A payment type of "free", in any case, wins over the paid amount; otherwise a null or
        // empty amount shows the unavailable string, so "FREE" with "$10.00" still shows Free.
        binding.registrationTotal.text = when {
            entity.formattedPaymentType.equals("free", ignoreCase = true) -> "Free"
            entity.formattedTotalPricePaid.isNullOrEmpty() -> getString(R.string.app_unavailable)
            else -> entity.formattedTotalPricePaid
        }
        binding.registrationEvent.text = entity.eventName
        binding.registrationEventDate.text = dateFormat.format(entity.eventDate)

        binding.registrationBreakouts.isVisible = registration.sessions.isNotEmpty()
        sessionAdapter.submitList(registration.sessions)

        // Falls back to the unavailable string when the registration has no location yet.
        binding.registrationEventLocation.text =
            registration.location?.address ?: getString(R.string.app_unavailable)
    }

    /**
     * The dialog's content comes from renderDialog, which receives the dialog so its header can
     * close it.
     */
    private fun displayDialog(priceTier: RegistrationPriceTier) {
        DialogLayout(requireContext(), DialogRegistrationPriceTierBinding::inflate) { dialog, dialogBinding ->
            renderDialog(dialog, dialogBinding, priceTier)
        }.show()
    }

    /**
     * Fills the dialog from the tier's price record; the description section is hidden when the
     * description is blank.
     */
    private fun renderDialog(dialog: Dialog, view: DialogRegistrationPriceTierBinding, priceTier: RegistrationPriceTier) {
        view.dialogPriceTierHeader.setOnClickListener { dialog.dismiss() }
        view.dialogPriceTierPriceTier.text = priceTier.registrationPrice.name
        view.dialogPriceTierPaymentQuantity.text = priceTier.registrationPrice.quantity.toString()
        view.dialogPriceTierPaymentPrice.text = priceTier.registrationPrice.formattedPrice
        view.dialogPriceTierPaymentFee.text = priceTier.registrationPrice.formattedFee
        view.dialogPriceTierPaymentTotal.text = priceTier.registrationPrice.formattedTotalPrice
        view.dialogPriceTierDescription.text = priceTier.priceTier.description
        view.dialogPriceTierDescriptionGroup.isVisible = priceTier.priceTier.description.isNotBlank()
    }

    /**
     * Refunded tiers get the refund icon, all others the price tier icon.
     */
    internal fun bindPriceTier(view: ItemPriceTierBinding, priceTier: RegistrationPriceTier) {
        view.itemPriceTierStatus.setImageResource(
            if (priceTier.registrationPrice.refunded) R.drawable.ic_refund else R.drawable.ic_price_tier
        )
        view.itemPriceTierTitle.text = priceTier.priceTier.name
    }

    /**
     * Session rows reuse the item title view from the price tier layout naming.
     */
    internal fun bindSession(itemBinding: ItemRegistrationSessionBinding, session: SessionEntity) {
        itemBinding.itemPriceTierTitle.text = session.name
    }
}
