/*
 * Shows a searchable list of companies and forwards clicks and search text to a view model built
 * from the navigation arguments. The view model's state is sent back into the list, the toolbar
 * search field and the loading view. Each piece of state is watched on its own, with nulls dropped
 * and repeats or bursts filtered out. Navigation events open the company screen, and selection
 * changes are published as a fragment result. All collectors are tied to the view lifecycle, so
 * they stop when the view is destroyed.
 */
package com.cs.feature.company.list

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.fragment.app.createViewModelLazy
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cs.feature.company.R
import com.cs.feature.company.databinding.FragmentCompaniesBinding
import com.cs.feature.company.databinding.ItemCompanyBinding
import com.cs.ui.CSFragment
import com.cs.ui.ext.safeNavigate
import com.cs.ui.ext.searchView
import com.cs.ui.ext.glide.loadCompanyIcon
import com.cs.ui.recyclerview.adapter.SimpleListAdapter
import com.cs.ui.setUIState
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import reactivecircus.flowbinding.appcompat.queryTextChanges
import reactivecircus.flowbinding.appcompat.navigationClicks

@AndroidEntryPoint(CSFragment::class)
class CompaniesFragment : Hilt_CompaniesFragment(R.layout.fragment_companies) {
    /**
     * Must be injected before the view model is first read, because the lazy factory producer
     * below dereferences it.
     */
    @Inject
    lateinit var factory: CompanyListViewModel.Factory

    // The view model is built through the injected assisted factory.
    private val viewModel: CompanyListViewModel by createViewModelLazy(
        CompanyListViewModel::class,
        { viewModelStore },
        factoryProducer = {
            object : ViewModelProvider.Factory {
                /**
                 * The cast is unchecked because the factory ignores modelClass and always builds a
                 * CompanyListViewModel; this is valid only because this provider serves only that
                 * class.
                 */
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T = factory.create(args) as T
            }
        }
    )
    private val binding by viewBinding(FragmentCompaniesBinding::bind)
    /**
     * Read when the view model is first created, so the navigation arguments seed the view model's
     * construction.
     */
    internal val args by navArgs<CompaniesFragmentArgs>()

    /**
     * Created with the fragment rather than the view, so it outlives view recreation and is
     * re-attached in onViewCreated.
     */
    private val adapter =
        SimpleListAdapter(ItemCompanyBinding::inflate, ::bindCompanyToView)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.companiesList.adapter = adapter
        binding.companiesList.addItemDecoration(DividerItemDecoration(requireContext(), RecyclerView.VERTICAL))
        adapter.clicks.onEach { viewModel.companySelected(it.model) }.launchIn(viewLifecycleOwner.lifecycleScope)

        binding.companiesToolbar.searchView.queryHint = getString(R.string.companiesSearch)
        binding.companiesToolbar.navigationClicks().onEach { findNavController().navigateUp() }
            .launchIn(viewLifecycleOwner.lifecycleScope)
        // skipInitialValue keeps the field's current text from being pushed on subscription, where
        // it could overwrite a query the view model already holds.
        binding.companiesToolbar.searchView.queryTextChanges()
            .skipInitialValue()
            .map { it.toString() }
            .onEach { viewModel.setQuery(it) }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        viewModel.events.filterIsInstance<CompanyListContract.Event.ToCompany>().asLiveData()
            .observe(viewLifecycleOwner) {
                findNavController().safeNavigate(
                    CompaniesFragmentDirections.actionCompaniesFragmentToCompanyFragment(it.eventId, it.companyId)
                )
            }
        viewModel.watchStateValue { it.selectedCompanies }.filterNotNull().distinctUntilChanged().asLiveData()
            .observe(viewLifecycleOwner) {
                // The selected ids go out as a primitive array, for example a selection of 3 and 7
                // becomes intArrayOf(3, 7) under the bundle key.
                setFragmentResult("AddCompanyResult", bundleOf("AddCompanyResult_SelectedCompanies" to it.toIntArray()))
            }
        // Setting the query echoes through queryTextChanges back to setQuery; distinctUntilChanged
        // keeps that echo of the same text from being applied to the field again.
        viewModel.watchStateValue { it.query }.filterNotNull().distinctUntilChanged().asLiveData()
            .observe(viewLifecycleOwner) { binding.companiesToolbar.searchView.setQuery(it, false) }
        viewModel.watchStateValue { it.items }.filterNotNull().distinctUntilChanged().asLiveData()
            .observe(viewLifecycleOwner) { adapter.submitList(it) }
        // A loading state replaced within 250 ms is dropped, so brief flickers are never rendered
        // and only the last value of a quiet window reaches the view.
        viewModel.watchStateValue { it.lazyState }.filterNotNull().debounce(250).asLiveData()
            .observe(viewLifecycleOwner, binding.companiesLazy::setUIState)
    }

    internal fun bindCompanyToView(
        itemBinding: ItemCompanyBinding,
        item: CompanyListContract.CompanyItem
    ) {
        ViewCompat.setTransitionName(itemBinding.itemIcon, item.id.toString())
        Glide.with(itemBinding.root).loadCompanyIcon(item.company.logo).into(itemBinding.itemIcon)
        itemBinding.itemTitle.text = item.company.name
        itemBinding.itemAdded.isVisible = item.isSelected
        // The city and state are joined with ", ", for example "Austin" and "TX" give "Austin,
        // TX", city alone gives "Austin", and a null location gives an empty subtitle.
        itemBinding.itemSubtitle.text = item.location?.run {
            listOfNotNull(city, state)
        }?.joinToString().orEmpty()
    }
}
