/*
 * Lists a survey question as a text row followed by one checkable row per option, and exposes the
 * user's pick as a StateFlow. Nothing shows until setQuestion is called. Moving to a different
 * question clears the pick, and each tap stores the option's id and rebinds every row so that only
 * that row is checked.
 */
package com.cs.feature.survey.questions

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cs.api.event.survey.SurveyQuestionJson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** One question: its text, then its choices (or the ratings 1 to 5); a tap picks one. */
internal class SurveyQuestionAdapter : RecyclerView.Adapter<SurveyQuestionAdapter.ViewHolder>() {

    class ViewHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    private val picked = MutableStateFlow<Int?>(null)

    /** The id of the picked choice, or the picked rating; null until one is picked. */
    val answers: StateFlow<Int?> = picked

    private var question: SurveyQuestionJson? = null

    /**
     * A null choices list falls back to ratings, each with its own number as id, so tapping "3"
     * sets answers to 3. An empty choices list gives no option rows.
     */
    private val options: List<Pair<Int, String>>
        get() = question?.choices?.map { it.id to it.text } ?: (1..5).map { it to it.toString() }

    fun setQuestion(question: SurveyQuestionJson) {
        // Questions are compared with equals, so setting an equal question again keeps the current
        // pick.
        if (question != this.question) picked.value = null
        this.question = question
        notifyDataSetChanged()
    }

    /**
     * The extra row is the question text. Five ratings, for example, make six rows.
     */
    override fun getItemCount() = if (question == null) 0 else options.size + 1

    override fun getItemViewType(position: Int) = if (position == 0) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Option rows use the platform single-choice layout, whose root is a CheckedTextView; the
        // cast in onBindViewHolder relies on this.
        val layout = if (viewType == 0) android.R.layout.simple_list_item_1 else android.R.layout.simple_list_item_single_choice
        return ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false) as TextView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position == 0) {
            holder.text.text = question?.question
            return
        }
        // Subtracting 1 skips the header row, so position 1 maps to the first option.
        val (id, text) = options[position - 1]
        holder.text.text = text
        (holder.text as CheckedTextView).isChecked = picked.value == id
        holder.text.setOnClickListener {
            picked.value = id
            // Every row is rebound, so the previously checked row is unchecked.
            notifyDataSetChanged()
        }
    }
}
