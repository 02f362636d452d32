/*
 * Shows one bulletin post, chosen by the navigation argument argBulletinId, in a fragment whose
 * view model is built by an injected assisted factory. Once the view exists, it watches two parts
 * of the view model's state, the UI state for the container and the bulletin itself, and binds
 * each non-null, changed value to the views. The toolbar's navigation button navigates up.
 */
package com.cs.feature.bulletin.detail

import android.os.Bundle
import android.view.View

import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs

import com.cs.data.date.DateFormat
import com.cs.feature.bulletin.R
import com.cs.feature.bulletin.databinding.FragmentBulletinPostBinding
import com.cs.ui.CSFragment
import com.cs.ui.setUIState
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import org.threeten.bp.format.DateTimeFormatter

import reactivecircus.flowbinding.appcompat.navigationClicks

@AndroidEntryPoint(CSFragment::class)
class BulletinFragment :
    Hilt_BulletinFragment(R.layout.fragment_bulletin_post) {

    @Inject lateinit var factory: BulletinViewModel.Factory
    @Inject @DateFormat lateinit var formatter: DateTimeFormatter

    /**
     * navArgs reads the fragment arguments lazily, so argBulletinId is only read when the factory
     * first builds the view model.
     */
    private val args: BulletinFragmentArgs by navArgs()

    // The view model is scoped to this fragment and built by the assisted factory
    private val viewModel: BulletinViewModel by createViewModelLazy(
        BulletinViewModel::class,
        { viewModelStore },
        factoryProducer = {
            object : ViewModelProvider.Factory {
                /**
                 * The factory ignores modelClass and always returns a view model for
                 * argBulletinId, so the cast holds only because this delegate asks for
                 * BulletinViewModel.
                 */
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    factory.create(args.argBulletinId) as T
            }
        }
    )
    private val binding: FragmentBulletinPostBinding by viewBinding(FragmentBulletinPostBinding::bind)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Clicks are collected in the view's lifecycle scope, so collection stops when the view is
        // destroyed and starts again with the next view.
        binding.bulletinToolbar.navigationClicks()
            .onEach { findNavController().navigateUp() }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // Nulls are dropped and repeated values skipped, so the container only gets a state when
        // it changes, and observing through viewLifecycleOwner ties updates to this view.
        binding.bulletinLazy.also { container ->
            viewModel
                .watchStateValue { it.uiState }
                .filterNotNull()
                .distinctUntilChanged()
                .asLiveData()
                .observe(viewLifecycleOwner, container::setUIState)
        }

        viewModel
            .watchStateValue { it.bulletin }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) { data ->
                binding.apply {
                    bulletinPostTypeTV.setText(data.postType)
                    // sentAt is turned into text by the formatter injected under the DateFormat
                    // qualifier.
                    bulletinPostDateTV.setText(formatter.format(data.sentAt))
                    bulletinPostTextTV.setText(data.post)
                }
            }
    }
}
