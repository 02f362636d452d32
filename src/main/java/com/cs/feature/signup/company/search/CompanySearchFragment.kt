/*
 * Lets the user search companies during signup and then either pick one or add a new one. Text
 * typed in the search field goes to the view model through updateQuery, and the view model's
 * companies state comes back as a list for the adapter. Adapter events become navigation
 * directions that pass on the incoming dismiss argument. Every collection is tied to the view
 * lifecycle.
 */
package com.cs.feature.signup.company.search

import android.graphics.Rect
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavDirections
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.hilt.navigation.fragment.hiltNavGraphViewModels
import androidx.recyclerview.widget.RecyclerView
import com.cs.db.company.Company
import com.cs.feature.signup.R
import com.cs.feature.signup.company.search.CompanySearchAdapter.Event
import com.cs.feature.signup.databinding.FragmentSignupCompanySearchBinding
import com.cs.ui.CSFragment
import com.cs.ui.ext.safeNavigate
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import reactivecircus.flowbinding.android.widget.textChanges

@AndroidEntryPoint(CSFragment::class)
class CompanySearchFragment :
    Hilt_CompanySearchFragment(R.layout.fragment_signup_company_search) {

    private val binding by viewBinding(FragmentSignupCompanySearchBinding::bind)
    private val args: CompanySearchFragmentArgs by navArgs()
    /**
     * Scoped to signup_graph, so every destination in that navigation graph shares this instance.
     */
    private val viewModel: CompanySearchViewModel by hiltNavGraphViewModels(R.id.signup_graph)

    private val companyAdapter: CompanySearchAdapter by lazy { CompanySearchAdapter() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) =
        with(binding) {
            super.onViewCreated(view, savedInstanceState)

            // List

            signupCompanySearchResults.apply {
                adapter = companyAdapter
                addItemDecoration(SpaceItemDecoration())
            }

            // The adapter reports clicks as a flow of Event values, and collecting in the view
            // lifecycle scope stops when the view is destroyed.
            companyAdapter
                .events
                .onEach(::handleAdapterEvent)
                .launchIn(viewLifecycleOwner.lifecycleScope)

            // Query

            signupCompanySearchEditText
                .textChanges()
                .map { it.toString() }
                .onEach(viewModel::updateQuery)
                .launchIn(viewLifecycleOwner.lifecycleScope)

            // State

            viewModel
                .watchStateValue { it.companies }
                .filterNotNull()
                .distinctUntilChanged()
                .asLiveData()
                .observe(viewLifecycleOwner, ::submitList)
        }

    /**
     * The callback runs after the adapter applies the new list, so scrolling to the top sees the
     * new items; an empty list skips the scroll.
     */
    private fun submitList(items: List<Company>) = companyAdapter.submitList(items) {
        if (items.isNotEmpty()) binding.signupCompanySearchResults.scrollToPosition(0)
    }

    private fun handleAdapterEvent(event: Event) {
        val directions: NavDirections = when (event) {
            // Both destinations receive args.dismiss unchanged, and picking an existing company
            // also passes its id.
            Event.AddCompany -> CompanySearchFragmentDirections.actionCompanySearchFragmentToCompanyCreateFragment(args.dismiss)
            is Event.SetCompany -> CompanySearchFragmentDirections.actionCompanySearchFragmentToCompanySearchConfirmationFragment(
                event.company.id,
                args.dismiss
            )
        }
        findNavController().safeNavigate(directions)
    }

    private inner class SpaceItemDecoration() : RecyclerView.ItemDecoration() {

        private val margin = 16f
        /**
         * Converts 16 dp to pixels: at density 2.0 this is 32 px, truncated by toInt.
         */
        private val space = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            margin,
            requireContext().resources.displayMetrics
        ).toInt()

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val (space, bottom) = space to 0
            // Branches are tried in order, so a lone item at position 0 also equals itemCount - 1
            // and gets the last-item offsets. With 32 px the first item gets 32 left and right,
            // middle items get 16 left and 32 right, and the last gets 16 left; top and bottom
            // stay 0.
            when (parent.getChildLayoutPosition(view)) {
                companyAdapter.itemCount - 1 -> outRect.set(space / 2, bottom / 2, 0, 0)
                0 -> outRect.set(space, bottom, space, bottom)
                else -> outRect.set(space / 2, bottom / 2, space, bottom)
            }
        }
    }
}
