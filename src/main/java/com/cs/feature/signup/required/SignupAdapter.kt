/*
 * Shows a sign-up form as a RecyclerView of steps, one text field per adapter position, fed by the
 * flows passed to the constructor. While the adapter is attached, it caches each flow's latest
 * value in texts and pushes it into that step's visible field through setTextIfUnfocused.
 * onBindViewHolder restores the cached text whenever a holder is bound or reused. Edits and
 * keyboard actions leave through events as StepEvent values. SetupSnapHelper reports which step is
 * snapped into view, and setActive and setInactive change a view's alpha.
 */
package com.cs.feature.signup.required

import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.cs.feature.signup.R
import com.cs.feature.signup.databinding.ItemSignupStepBinding
import com.cs.ui.ext.setTextIfUnfocused
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Everything the step fields report, emitted by the listeners set up in onCreateViewHolder.
 */
sealed class StepEvent {
    /** [text] typed into the step at position [step]. */
    data class Input(val step: Int, val text: String) : StepEvent()

    /** The keyboard's action: on to the next step. */
    object Submit : StepEvent()
}

/** The steps of the sign-up form, one field each, showing the [values] the form holds. */
class SignupAdapter(private vararg val values: Flow<String>) : RecyclerView.Adapter<SignupAdapter.ViewHolder>() {

    /**
     * Holds the inflated binding so that onBindViewHolder and the flow collectors can reach the
     * field.
     */
    class ViewHolder(val binding: ItemSignupStepBinding) : RecyclerView.ViewHolder(binding.root) {
        val editText: EditText? get() = binding.signupStepEdit
    }

    /**
     * onBindViewHolder indexes this array by position, so the values passed in must not outnumber
     * its five entries. The order of the values must match this order.
     */
    private val hints = intArrayOf(
        R.string.signup_first_name, R.string.signup_last_name, R.string.signup_email,
        R.string.signup_password, R.string.signup_repeat_password
    )
    /**
     * Holds input variations only, indexed like hints. onBindViewHolder adds the text class to
     * each one.
     */
    private val inputTypes = intArrayOf(
        InputType.TYPE_TEXT_VARIATION_PERSON_NAME, InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
        InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, InputType.TYPE_TEXT_VARIATION_PASSWORD,
        InputType.TYPE_TEXT_VARIATION_PASSWORD
    )
    /**
     * A slot is null until its flow emits. Binding null through setText leaves the field empty.
     */
    private val texts = arrayOfNulls<String>(values.size)
    /**
     * Null before the first attach. Each attach replaces it with a new MainScope.
     */
    private var scope: CoroutineScope? = null

    /**
     * The 16 extra buffer slots let tryEmit, called from UI listeners, succeed without suspending
     * while collectors catch up. Once the buffer is full, tryEmit returns false and the event is
     * dropped.
     */
    private val stepEvents = MutableSharedFlow<StepEvent>(extraBufferCapacity = 16)
    val events: Flow<StepEvent> = stepEvents

    /**
     * Starts one collector per value flow on the main thread. These collectors live only while the
     * adapter is attached.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        scope = MainScope().also { scope ->
            values.forEachIndexed { step, value ->
                value.onEach {
                    // Caches the value before touching the view, so a step that is off screen now
                    // still shows the value when it is bound later.
                    // findViewHolderForAdapterPosition gives null for a step that is not laid out.
                    texts[step] = it
                    (recyclerView.findViewHolderForAdapterPosition(step) as? ViewHolder)?.editText?.setTextIfUnfocused(it)
                }.launchIn(scope)
            }
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Cancelling the scope stops every collector started in onAttachedToRecyclerView.
        scope?.cancel()
    }

    /**
     * There is one step per value flow.
     */
    override fun getItemCount() = values.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemSignupStepBinding.inflate(LayoutInflater.from(parent.context), parent, false)).apply {
            // setText in onBindViewHolder also fires this watcher, so restoring cached text emits
            // an Input as well. Holders with no adapter position emit nothing.
            binding.signupStepEdit.doAfterTextChanged { text ->
                bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }
                    ?.let { stepEvents.tryEmit(StepEvent.Input(it, text.toString())) }
            }
            // The listener returns the result of tryEmit. When the buffer drops the event, it
            // returns false and the editor's default action runs. Every action id leads to Submit.
            binding.signupStepEdit.setOnEditorActionListener { _, _, _ -> stepEvents.tryEmit(StepEvent.Submit) }
        }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = with(holder.binding) {
        signupStepLayout.setHint(hints[position])
        // A variation needs its class bit to take effect. At position 3, for example, the type
        // becomes TYPE_CLASS_TEXT or TYPE_TEXT_VARIATION_PASSWORD.
        signupStepEdit.inputType = InputType.TYPE_CLASS_TEXT or inputTypes[position]
        // Every step gets Next, the last one included.
        signupStepEdit.imeOptions = EditorInfo.IME_ACTION_NEXT
        // Holders are reused, so the cached text must be bound again each time, or a field would
        // keep another step's text.
        signupStepEdit.setText(texts[position])
    }
}

/** Snaps the steps one to a page. */
class SetupSnapHelper : PagerSnapHelper() {

    /** The position of the step snapped to, -1 when none. */
    fun getSnapPosition(recyclerView: RecyclerView): Int {
        // Without a layout manager there is nothing snapped, so the result is NO_POSITION, which
        // is -1.
        val layoutManager = recyclerView.layoutManager ?: return RecyclerView.NO_POSITION
        // findSnapView gives null when no child is laid out, and that also ends as NO_POSITION.
        return findSnapView(layoutManager)?.let(layoutManager::getPosition) ?: RecyclerView.NO_POSITION
    }
}

/** The step in view stands out. */
internal fun setActive(view: View) {
    // Full opacity.
    view.alpha = 1f
}

/**
 * Dims a step that is not in view.
 */
internal fun setInactive(view: View) {
    // The view's alpha becomes 0.4.
    view.alpha = INACTIVE_ALPHA
}

/**
 * The alpha of steps out of view.
 */
private const val INACTIVE_ALPHA = 0.4f
