/*
 * Shows the about section of a match profile. It uses a MatchProfileViewModel scoped to the
 * match_profile_graph navigation graph, so this fragment shares state with the other destinations
 * of that graph. It observes two state fields: the profile, which fills or hides the bio, and
 * accountState, which sets the display state of the about container.
 */
package com.cs.feature.match

import android.os.Bundle
import android.view.View
import androidx.core.view.isGone
import androidx.lifecycle.asLiveData
import androidx.navigation.navGraphViewModels
import com.cs.feature.match.databinding.FragmentMatchProfileAboutBinding
import com.cs.ui.CSFragment
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull

@AndroidEntryPoint(CSFragment::class)
class MatchProfileAboutFragment :
        Hilt_MatchProfileAboutFragment(R.layout.fragment_match_profile_about) {

    /**
     * Fails if this fragment is not inside the match_profile_graph back stack entry.
     */
    private val viewModel: MatchProfileViewModel by navGraphViewModels(R.id.match_profile_graph)

    private val binding by viewBinding(FragmentMatchProfileAboutBinding::bind)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set before any state is observed, so the container already has its message if
        // accountState reports an error.
        binding.matchProfileAbout.setErrorText("Information about this profile is unavailable.")

        viewModel.watchStateValue { it.profile }
                .filterNotNull()
                .distinctUntilChanged()
                .asLiveData()
                .observe(viewLifecycleOwner) {
                    // A null or empty bio hides the whole bio block instead of showing a blank
                    // heading.
                    binding.matchProfileAboutBio.isGone = it.bio.isNullOrEmpty()
                    binding.matchProfileAboutBioText.text = it.bio
                }

        // Only distinct non-null account states reach the container. A repeat of the same state
        // does not call setState again.
        viewModel.watchStateValue { it.accountState }
                .filterNotNull()
                .distinctUntilChanged()
                .asLiveData()
                .observe(viewLifecycleOwner) {
                    binding.matchProfileAbout.setState(it)
                }
    }
}
