/*
 * Edits the signup bio as a step nested in a parent fragment, syncing the text both ways with
 * SignupDetailViewModel. Each text change goes to setBio, and the bio held in the view model's
 * state is pushed back into the field through BioTextObserver. Both directions are bound to the
 * view lifecycle.
 */
package com.cs.feature.signup.detail.step

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import com.cs.feature.signup.R
import com.cs.feature.signup.databinding.ItemSignupDetailsBioBinding
import com.cs.feature.signup.detail.SignupDetailViewModel
import com.cs.ui.CSFragment
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import reactivecircus.flowbinding.android.widget.textChanges

@AndroidEntryPoint(CSFragment::class)
class SignupDetailBioStepFragment :
    Hilt_SignupDetailBioStepFragment(R.layout.item_signup_details_bio) {

    private val binding by viewBinding(ItemSignupDetailsBioBinding::bind)
    /**
     * Owned by the parent fragment, so this step shares state with it; requireParentFragment
     * throws if this fragment is not nested.
     */
    private val viewModel: SignupDetailViewModel by viewModels(ownerProducer = ::requireParentFragment)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = with(binding) {
        super.onViewCreated(view, savedInstanceState)

        itemEditText
            .textChanges()
            .onEach { viewModel.setBio(it.toString()) }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // Null bios and consecutive equal values are dropped before they reach the field.
        viewModel
            .watchStateValue { it.bio }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner, BioTextObserver(itemEditText))
    }
}
