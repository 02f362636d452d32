/*
 * Lists the search results followed by one extra row, and reports taps as Events on events. A
 * result row sends SetCompany with its Company, and the extra row sends AddCompany. Positions
 * below currentList.size are results; the position equal to currentList.size is the extra row.
 */
package com.cs.feature.signup.company.search

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.cs.db.company.Company
import com.cs.feature.signup.R
import com.cs.feature.signup.databinding.ItemSignupCompanyBinding
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/** The companies found, then a row to add one that is not among them. */
class CompanySearchAdapter : ListAdapter<Company, CompanySearchAdapter.Holder>(Diff) {

    sealed class Event {
        object AddCompany : Event()
        data class SetCompany(val company: Company) : Event()
    }

    class Holder(val binding: ItemSignupCompanyBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * tryEmit never suspends the click listener. Up to 16 taps wait for a slow collector, further
     * ones are dropped, and with no collector every tap is lost.
     */
    private val clicks = MutableSharedFlow<Event>(extraBufferCapacity = 16)
    val events: Flow<Event> = clicks

    /**
     * One more than the results, so even with no results the extra row still shows.
     */
    override fun getItemCount() = currentList.size + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemSignupCompanyBinding.inflate(LayoutInflater.from(parent.context), parent, false)).apply {
            itemView.setOnClickListener {
                val position = bindingAdapterPosition
                // A row being removed or not yet laid out has NO_POSITION, and its tap is ignored.
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                clicks.tryEmit(if (position < currentList.size) Event.SetCompany(getItem(position)) else Event.AddCompany)
            }
        }

    override fun onBindViewHolder(holder: Holder, position: Int) = with(holder.binding) {
        if (position < currentList.size) {
            val company = getItem(position)
            companyName.text = company.entity.name
            companyCity.text = company.location?.city
        } else {
            companyName.setText(R.string.signup_company_add)
            companyCity.setText(R.string.signup_company_add_hint)
        }
    }

    private object Diff : DiffUtil.ItemCallback<Company>() {
        override fun areItemsTheSame(oldItem: Company, newItem: Company) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: Company, newItem: Company) = oldItem == newItem
    }
}
