/*
 * Turns taps on two support cards into text-entry dialogs and passes each submitted text to the
 * view model, one method per card. A tap starts a dialog flow through flatMapLatest. Another tap
 * on the same card cancels the earlier flow, and that dismisses its dialog. Two state streams from
 * the view model drive each card's progress view and disable the card while its request loads. All
 * collection runs in the view lifecycle scope, so it stops when the view is destroyed.
 */
package com.cs.feature.event.support

import android.os.Bundle
import android.view.View
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import com.cs.feature.event.R
import com.cs.feature.event.databinding.FragmentSupportBinding
import com.cs.feature.event.databinding.SupportRequestDialogBinding
import com.cs.ui.CSFragment
import com.cs.ui.ext.savedViewModel
import com.cs.ui.setUIState
import com.cs.ui.dialog.DialogLayout
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import reactivecircus.flowbinding.android.view.clicks

@AndroidEntryPoint(CSFragment::class)
class SupportFragment : Hilt_SupportFragment(R.layout.fragment_support) {

    @Inject
    lateinit var factory: SupportViewModel.Factory

    internal val args: SupportFragmentArgs by navArgs()
    private val viewModel: SupportViewModel by savedViewModel { factory.create(it) }
    private val binding by viewBinding(FragmentSupportBinding::bind)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Because flatMapLatest is used, at most one dialog flow per card is active, and it only
        // ends on the next tap or when the view is destroyed.
        binding.appSupportCardView
            .clicks()
            .flatMapLatest { getTextFromDialog() }
            .onEach { viewModel.supportGeneralSupportMessage(it) }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        binding.eventSupportCardView
            .clicks()
            .flatMapLatest { getTextFromDialog() }
            .onEach { viewModel.supportEventSupportMessage(it) }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        viewModel.watchStateValue { it.eventSupportState }
            .filterNotNull()
            .debounce(250)
            .asLiveData()
            .observe(viewLifecycleOwner, { state ->
                binding.eventSupportProgress.setUIState(state)

                // Blocks repeat taps while this card's request is loading.
                binding.eventSupportCardView.isEnabled = !state.isLoading()
            })

        viewModel.watchStateValue { it.generalSupportState }
            .filterNotNull()
            .debounce(250)
            .asLiveData()
            .observe(viewLifecycleOwner, { state ->
                binding.appSupportProgress.setUIState(state)

                binding.appSupportCardView.isEnabled = !state.isLoading()
            })
    }

    // Shows the support request dialog and emits the entered text; the dialog is dismissed when collection stops.
    internal fun getTextFromDialog(): Flow<String> {
        return callbackFlow {
            val supportRequestDialog = DialogLayout<SupportRequestDialogBinding>(
                context = requireContext(),
                binding = SupportRequestDialogBinding::inflate,
                callback = { dialog, dialogBinding ->
                    dialogBinding.supportRequestSend.setOnClickListener {
                        // Sending leaves the channel open, so the same flow could emit again if
                        // the listener fired again.
                        trySend(dialogBinding.supportRequestText.text.toString())
                        dialog.dismiss()
                    }
                }
            )

            supportRequestDialog.show()

            // Suspends until the collector cancels this flow, then dismisses the dialog so it does
            // not outlive its flow.
            awaitClose { supportRequestDialog.dismiss() }
        }
    }
}
