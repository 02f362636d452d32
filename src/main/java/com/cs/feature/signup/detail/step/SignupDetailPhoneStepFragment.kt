/*
 * Binds the phone step's text field to the signup view model shared with the parent fragment, in
 * both directions. Every edit is pushed to the view model, and the stored phone number flows back
 * into the field, with nulls and repeats dropped. Both subscriptions are tied to the view
 * lifecycle, so they stop when the view is destroyed.
 */
package com.cs.feature.signup.detail.step

import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.text.InputType
import android.view.View
import androidx.fragment.app.viewModels
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import com.cs.feature.signup.R
import com.cs.feature.signup.databinding.ItemSignupDetailsPhoneBinding
import com.cs.feature.signup.detail.SignupDetailViewModel
import com.cs.ui.ext.setTextIfUnfocused
import com.cs.ui.CSFragment
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import reactivecircus.flowbinding.android.widget.textChanges

@AndroidEntryPoint(CSFragment::class)
class SignupDetailPhoneStepFragment :
    Hilt_SignupDetailPhoneStepFragment(R.layout.item_signup_details_phone) {

    private val binding by viewBinding(ItemSignupDetailsPhoneBinding::bind)

    // Shared with the parent fragment that hosts the signup steps.
    private val viewModel by viewModels<SignupDetailViewModel>(ownerProducer = { requireParentFragment() })

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = with(binding) {
        with(step.itemEditText) {
            // Each text change is sent as a plain string. Because the formatting watcher rewrites
            // the text, the view model can receive the number with formatting characters added.
            textChanges()
                .map { it.toString() }
                .onEach { viewModel.setPhoneNumber(it) }
                .launchIn(viewLifecycleOwner.lifecycleScope)
            addTextChangedListener(PhoneNumberFormattingTextWatcher())
            inputType = InputType.TYPE_CLASS_PHONE
            // This is the write-back path. distinctUntilChanged keeps an unchanged stored number
            // from being set on the field again.
            viewModel.watchStateValue { it.phoneNumber }
                .filterNotNull()
                .distinctUntilChanged()
                .asLiveData()
                .observe(viewLifecycleOwner) {
                    setTextIfUnfocused(it)
                }
        }
    }
}
