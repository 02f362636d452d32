/*
 * Shows one event's name and HTML description, taking the event id from the navigation arguments.
 * Both flows are collected in the view lifecycle's scope, so collection stops when the view is
 * destroyed and the binding is never written afterwards. A click on the header pops back.
 */
package com.cs.feature.event.description

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.cs.feature.event.EventFragmentArgs
import com.cs.feature.event.R
import com.cs.feature.event.databinding.FragmentDescriptionBinding
import com.cs.repository.event.EventRepository
import com.cs.ui.CSFragment
import com.cs.ui.ext.fromHtml
import com.cs.ui.glide.GlideImageGetter
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach

/** The event's name and description. */
@AndroidEntryPoint(CSFragment::class)
class DescriptionFragment : Hilt_DescriptionFragment(R.layout.fragment_description) {

    @Inject
    lateinit var eventRepository: EventRepository

    private val args by navArgs<EventFragmentArgs>()
    private val binding by viewBinding(FragmentDescriptionBinding::bind)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // super is called first, before any binding is read.
        super.onViewCreated(view, savedInstanceState)
        binding.descriptionHeader.clicks
            .onEach { findNavController().navigateUp() }
            .launchIn(viewLifecycleOwner.lifecycleScope)
        // Results without data or without an entity are skipped, so the views keep their earlier
        // text until an event arrives.
        eventRepository.event(args.eventId).get()
            .mapNotNull { it.data?.entity }
            .onEach { event ->
                binding.descriptionName.text = event.name
                // The description is parsed as HTML, and an image getter built on the same text
                // view is passed in for the images the markup refers to.
                binding.descriptionText.text = event.description.fromHtml(GlideImageGetter(binding.descriptionText))
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }
}
