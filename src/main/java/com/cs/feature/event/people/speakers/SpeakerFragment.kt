/*
 * Loads one speaker by the id in its navigation arguments and fills the picture, name, title and
 * bio each time the repository emits data. Both collections run in the view lifecycle's scope, so
 * they stop with the view. A header click pops back.
 */
package com.cs.feature.event.people.speakers

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.bumptech.glide.Glide
import com.cs.feature.event.R
import com.cs.feature.event.databinding.FragmentSpeakerBinding
import com.cs.repository.event.EventRepository
import com.cs.ui.CSFragment
import com.cs.ui.ext.glide.loadProfileIcon
import com.cs.ui.ext.setTextOrHide
import com.cs.ui.ext.stylizedName
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach

/** A speaker of the event: picture, name, title and bio. */
@AndroidEntryPoint(CSFragment::class)
class SpeakerFragment : Hilt_SpeakerFragment(R.layout.fragment_speaker) {

    @Inject
    lateinit var eventRepository: EventRepository

    private val args by navArgs<SpeakerFragmentArgs>()
    private val binding by viewBinding(FragmentSpeakerBinding::bind)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The click flow is collected for the view's lifetime, so each click navigates up.
        binding.speakerHeader.clicks
            .onEach { findNavController().navigateUp() }
            .launchIn(viewLifecycleOwner.lifecycleScope)
        // Results without data are skipped, so the views keep their previous values until a
        // speaker arrives.
        eventRepository.speaker(args.speakerId).get()
            .mapNotNull { it.data }
            .onEach { speaker ->
                Glide.with(this).loadProfileIcon(speaker.smallImage).into(binding.speakerImage)
                binding.speakerDetailName.text = speaker.stylizedName
                binding.speakerDetailTitle.setTextOrHide(speaker.title)
                binding.speakerBio.setTextOrHide(speaker.bio)
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }
}
