/*
 * Shows the screen that confirms the survey was sent. A tap on Done pops the back stack up to and
 * including the survey graph, which closes every survey screen at once.
 */
package com.cs.feature.survey.success

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.cs.feature.survey.R
import com.cs.feature.survey.databinding.FragmentSurveySuccessBinding
import com.cs.ui.CSFragment
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import reactivecircus.flowbinding.android.view.clicks

/** Tells that the survey was sent; Done leaves the survey. */
internal class SurveySuccessFragment : CSFragment(R.layout.fragment_survey_success) {

    /**
     * The binding can be read only while the fragment's view exists.
     */
    private val binding by viewBinding(FragmentSurveySuccessBinding::bind)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Clicks are collected in the view lifecycle's scope, so collection stops when the view is
        // destroyed. Passing true to popBackStack removes survey_graph itself as well.
        binding.surveySuccessDone.clicks()
            .onEach { findNavController().popBackStack(R.id.survey_graph, true) }
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }
}
