/*
 * Shows a survey's preview and lets the user start it. Three slices of the state in the view model
 * shared across the survey graph (name, question count, UI state) drive the title, subtitle and
 * preview layout, and a button click opens the question screen with the graph's survey and event
 * ids. Every collector and observer is bound to the view lifecycle.
 */
package com.cs.feature.survey.preview

import android.os.Bundle
import android.view.View
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.cs.feature.survey.R
import com.cs.feature.survey.SurveyGraphArgs
import com.cs.feature.survey.SurveyState
import com.cs.feature.survey.SurveyViewModel
import com.cs.feature.survey.databinding.FragmentSurveyPreviewBinding
import com.cs.ui.CSFragment
import com.cs.ui.ext.assistedNavGraphViewModel
import com.cs.ui.ext.safeNavigate
import com.cs.ui.ext.setTextOrHide
import com.cs.ui.setUIState
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import reactivecircus.flowbinding.android.view.clicks

@AndroidEntryPoint(CSFragment::class)
internal class SurveyPreviewFragment : Hilt_SurveyPreviewFragment(R.layout.fragment_survey_preview) {

    @Inject
    lateinit var factory: SurveyViewModel.Factory

    private val binding by viewBinding(FragmentSurveyPreviewBinding::bind)
    private val args: SurveyGraphArgs by navArgs()

    // Shared with the other screens of the survey navigation graph
    private val viewModel: SurveyViewModel by assistedNavGraphViewModel(R.id.survey_graph) {
        // Runs only when the shared view model is first created, so the arguments of the screen
        // that first requests it are the ones the factory receives.
        factory.create(args)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Collected in the view lifecycle scope, so click handling stops when the view is
        // destroyed.
        binding.surveyPreviewButton.clicks()
            .onEach {
                findNavController().safeNavigate(
                    SurveyPreviewFragmentDirections
                        .actionSurveyPreviewFragmentToSurveyQuestionFragment(args.surveyId,args.eventId)
                )
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        binding.surveyPreviewTitle.let { textView ->
            viewModel.watchStateValue(onState = SurveyState::surveyName)
                .filterNotNull()
                .distinctUntilChanged()
                .asLiveData()
                .observe(viewLifecycleOwner, textView::setTextOrHide)
        }

        // The count stays null until the survey and its questions are present, and those nulls are
        // dropped. Five questions give "5 Questions", shown once until the count changes.
        viewModel.watchStateValue(onState = { it.survey?.questions?.size })
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) {
                binding.surveyPreviewSubtitle.setText("$it Questions")
            }

        binding.surveyPreview.let { lazyLayout ->
            viewModel.watchStateValue(onState = SurveyState::uiState)
                .filterNotNull()
                .debounce(250L)
                .asLiveData()
                .observe(viewLifecycleOwner, lazyLayout::setUIState)
        }
    }
}
