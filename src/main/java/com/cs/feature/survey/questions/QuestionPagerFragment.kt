/*
 * Shows a survey's questions one page at a time in a ViewPager2 and mirrors the survey view
 * model's state into the header, footer and pager. Each state field is watched on its own,
 * filtered for nulls and collected through LiveData bound to the view lifecycle. Footer clicks and
 * answers picked on a page go back to the view model, and its Cancel and Success events drive
 * navigation. The pager adapter is created in onViewCreated before any observer or holder touches
 * it.
 */
package com.cs.feature.survey.questions

import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import androidx.viewpager2.widget.ViewPager2
import com.cs.api.event.survey.SurveyQuestionJson
import com.cs.feature.survey.R
import com.cs.feature.survey.SurveyEvent
import com.cs.feature.survey.SurveyGraphArgs
import com.cs.feature.survey.SurveyViewModel
import com.cs.feature.survey.databinding.FragmentSurveyBinding
import com.cs.feature.survey.databinding.FragmentSurveyQuestionPagerBinding
import com.cs.ui.CSFragment
import com.cs.ui.ext.assistedNavGraphViewModel
import com.cs.ui.ext.setProgressCompat
import com.cs.ui.setUIState
import com.google.android.material.button.MaterialButton
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import reactivecircus.flowbinding.android.view.clicks

@AndroidEntryPoint(CSFragment::class)
internal class QuestionPagerFragment : Hilt_QuestionPagerFragment(R.layout.fragment_survey_question_pager) {

	private val binding by viewBinding(FragmentSurveyQuestionPagerBinding::bind)

	private val args: SurveyGraphArgs by navArgs()

	@Inject
	lateinit var factory: SurveyViewModel.Factory

	/**
	 * Built by the injected factory from the navigation args and tied to R.id.survey_graph; Hilt
	 * injects the factory before onViewCreated, which is the first place this is read.
	 */
	private val viewModel: SurveyViewModel by assistedNavGraphViewModel(R.id.survey_graph) { factory.create(args) }

	/**
	 * Lazy, so requireContext runs only on first use, once the fragment is attached; the same
	 * drawable is reused on every submitting toggle.
	 */
	private val loadingDrawable by lazy {
		CircularProgressDrawable(requireContext()).apply {
			setColorSchemeColors(requireContext().getColor(R.color.white))
			strokeWidth = 4f
		}
	}

	private lateinit var pagerAdapter: PagerAdapter

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		pagerAdapter = PagerAdapter()

		binding.surveyQuestionsPager.apply {
			// Swiping is off, so pages change only when the view model's currentIndex changes.
			isUserInputEnabled = false
			adapter = pagerAdapter
			registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
				override fun onPageSelected(position: Int) {
					super.onPageSelected(position)
					binding.surveyQuestionsFooterDone.isEnabled = pagerAdapter.answers.size() >= position
				}
			})
		}

		// Collected in the view lifecycle scope, so these click flows stop when the view is
		// destroyed.
		binding.surveyQuestionsFooterQuit.clicks().onEach { viewModel.back() }.launchIn(viewLifecycleOwner.lifecycleScope)
		binding.surveyQuestionsFooterDone.clicks().onEach { viewModel.next() }.launchIn(viewLifecycleOwner.lifecycleScope)

		// The debounce passes on only a state that stays unchanged for 250 ms, so a state replaced
		// after 100 ms never reaches setUIState.
		viewModel.watchStateValue { it.uiState }.filterNotNull().debounce(250).asLiveData().observe(viewLifecycleOwner) { state ->
			binding.surveyQuestions.setUIState(state)
		}

		viewModel.watchStateValue { it.survey?.questions }.filterNotNull().distinctUntilChanged().asLiveData().observe(viewLifecycleOwner) { questions ->
			pagerAdapter.questions = questions
			// Progress is set to index + 1, so the last question fills the bar.
			binding.surveyQuestionsHeaderProgress.max = questions.size
		}
		viewModel.watchStateValue { it.headerText }.filterNotNull().distinctUntilChanged().asLiveData().observe(viewLifecycleOwner) { text ->
			binding.surveyQuestionsHeaderProgressText.text = text
		}
		// With five questions, index 0 gives progress 1 of 5, and index 4 gives 5 of 5.
		viewModel.watchStateValue { it.currentIndex }.filterNotNull().distinctUntilChanged().asLiveData().observe(viewLifecycleOwner) { index ->
			binding.surveyQuestionsPager.setCurrentItem(index)
			binding.surveyQuestionsHeaderProgress.setProgressCompat(index + 1)
		}
		viewModel.watchStateValue { it.backBtnText }.filterNotNull().distinctUntilChanged().asLiveData().observe(viewLifecycleOwner, binding.surveyQuestionsFooterQuit::setText)
		viewModel.watchStateValue { it.nextBtnText }.filterNotNull().distinctUntilChanged().asLiveData().observe(viewLifecycleOwner, binding.surveyQuestionsFooterDone::setText)
		// True swaps in the spinner and disables the button; false removes the icon, re-enables
		// the button and stops the spinner's animation.
		viewModel.watchStateValue { it.submitting }.filterNotNull().distinctUntilChanged().asLiveData().observe(viewLifecycleOwner) { submitting ->
			val (icon, enabled) = if (submitting) loadingDrawable to false else null to true
			binding.surveyQuestionsFooterDone.iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START
			binding.surveyQuestionsFooterDone.icon = icon
			binding.surveyQuestionsFooterDone.isEnabled = enabled
			if (icon == null) loadingDrawable.stop() else loadingDrawable.start()
		}

		// Each event type gets its own filter, so Cancel only navigates up, and Success opens the
		// success screen with the same survey and event ids.
		viewModel.events.filterIsInstance<SurveyEvent.Cancel>().asLiveData().observe(viewLifecycleOwner) { findNavController().navigateUp() }
		viewModel.events.filterIsInstance<SurveyEvent.Success>().asLiveData().observe(viewLifecycleOwner) {
			findNavController().navigate(
				QuestionPagerFragmentDirections.actionSurveyQuestionFragmentToSurveySuccessFragment(
					args.surveyId,
					args.eventId
				)
			)
		}
	}

	/**
	 * Inner, so holders can reach the fragment's viewModel, lifecycleScope and this adapter's
	 * questions.
	 */
	inner class PagerAdapter : RecyclerView.Adapter<PagerAdapter.ViewHolder>() {

		inner class ViewHolder(val itemBinding: FragmentSurveyBinding) : RecyclerView.ViewHolder(itemBinding.root) {

			/**
			 * Each holder keeps one question adapter and reuses it across rebinds through
			 * setQuestion.
			 */
			val adapter = SurveyQuestionAdapter()

			init {
				// This collects in the fragment's lifecycleScope, not the view's, and writes under
				// whatever position the holder is bound to when the answer emits. Each answer also
				// goes to the form: a choice where the question has choices, else a rating.
				adapter.answers.filterNotNull().onEach {
					answers.put(bindingAdapterPosition, it)
					val question = questions[bindingAdapterPosition]
					if (question.choices == null) viewModel.updateAnswer(question.id, rating = it)
					else viewModel.updateAnswer(question.id, choice = it)
				}.launchIn(lifecycleScope)
			}
		}

		/**
		 * Keyed by page position; bind and answer emissions both write into it.
		 */
		val answers = SparseArray<Int>()

		var questions: List<SurveyQuestionJson> = emptyList()
			set(value) {
				// List equality means a new list with the same content skips the full rebind, even
				// though distinctUntilChanged upstream already drops most repeats.
				if (field != value) {
					field = value
					notifyDataSetChanged()
				}
			}

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
			// attachToParent is false because RecyclerView adds the item view itself.
			return ViewHolder(FragmentSurveyBinding.inflate(LayoutInflater.from(parent.context), parent, false))
		}

		override fun onBindViewHolder(holder: ViewHolder, position: Int) = with(holder.itemBinding) {
			answers.put(position, questions[position].id)
			surveyQuestionRV.adapter = holder.adapter.apply { setQuestion(questions[position]) }
		}

		/**
		 * An empty list gives zero pages, so onBindViewHolder never indexes into it.
		 */
		override fun getItemCount() = questions.size
	}
}
