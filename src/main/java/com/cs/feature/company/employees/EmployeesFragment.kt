/*
 * Shows the employee list of one company. The view model is built from the companyId navigation
 * argument, and two values from its state are watched: the UI state drives the employeesLazy
 * container, and the employee list is fed to a SimpleListAdapter. Tapping a row opens that
 * account's detail route, and tapping the header navigates up. Every flow is collected in the view
 * lifecycle scope, so collection stops when the view is destroyed and starts again when it is
 * recreated.
 */
package com.cs.feature.company.employees

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.View
import androidx.core.text.bold
import androidx.core.view.ViewCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.bumptech.glide.Glide
import com.cs.db.account.Account
import com.cs.feature.company.R
import com.cs.feature.company.databinding.FragmentEmployeesBinding
import com.cs.ui.CSFragment
import com.cs.ui.databinding.ItemProfileBinding
import com.cs.ui.ext.glide.loadThemedProfileIcon
import com.cs.ui.ext.safeNavigate
import com.cs.ui.recyclerview.adapter.SimpleListAdapter
import com.cs.ui.route.AppRouter
import com.cs.ui.setUIState
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

@AndroidEntryPoint(CSFragment::class)
class EmployeesFragment :
  Hilt_EmployeesFragment(R.layout.fragment_employees) {

  @Inject
  lateinit var appRouter: AppRouter
  private val args: EmployeesFragmentArgs by navArgs()
  @Inject
  lateinit var factory: EmployeeListViewModel.Factory
  // Builds the view model from the company passed in the nav arguments
  private val viewModel: EmployeeListViewModel by viewModels {
    // Whatever modelClass is requested, this always builds an EmployeeListViewModel from the
    // company id, hence the unchecked cast.
    object : ViewModelProvider.Factory {
      @Suppress("UNCHECKED_CAST")
      override fun <T : ViewModel> create(modelClass: Class<T>): T =
        factory.create(args.companyId) as T
    }
  }
  private val binding by viewBinding(FragmentEmployeesBinding::bind)

  /**
   * Created once per fragment instance and reattached to each new view in onViewCreated; rows are
   * filled by bindView.
   */
  private val adapter = SimpleListAdapter<Account, ItemProfileBinding>(ItemProfileBinding::inflate, { binding, profile ->
    bindView(binding, profile)
  })

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    binding.employeesList.adapter = adapter

    // Each click uses the id of the tapped item's entity to build the route, then hands it to
    // safeNavigate.
    adapter.clicks
      .map { click -> appRouter.accountDetailRoute(click.item.entity.id) }
      .onEach(findNavController()::safeNavigate)
      .launchIn(viewLifecycleOwner.lifecycleScope)

    binding.employeesHeader.clicks
      .onEach {
        findNavController().navigateUp()
      }.launchIn(viewLifecycleOwner.lifecycleScope)

    val employeesLazy = binding.employeesLazy
    // Null states are dropped, and debounce passes only a uiState that stays unchanged for 250 ms.
    // For example, a state that switches from loading to content within 100 ms shows only the
    // content.
    viewModel.watchStateValue(EmployeeListContract.State::uiState)
      .filterNotNull()
      .debounce(250L)
      .asLiveData()
      .observe(viewLifecycleOwner) { uiState ->
        employeesLazy.setUIState(uiState)
      }

    // distinctUntilChanged skips a list equal to the one just emitted, so the adapter is not given
    // the same data twice in a row.
    viewModel.watchStateValue(EmployeeListContract.State::employees)
      .filterNotNull()
      .distinctUntilChanged()
      .asLiveData()
      .observe(viewLifecycleOwner) { data ->
        adapter.submitList(data)
      }
  }

  private fun bindView(binding: ItemProfileBinding, account: Account) {
    // The transition name is the account id as text, e.g. id 42 gives "42", so each row's icon has
    // its own name.
    ViewCompat.setTransitionName(binding.employeeIcon, account.id.toString())
    Glide.with(binding.root)
      .loadThemedProfileIcon(account.entity, requireContext())
      .into(binding.employeeIcon)

    // Produces the first name in bold, a space, then the last name in normal weight.
    binding.employeeName.text = SpannableStringBuilder()
      .bold {
        append(account.entity.firstName)
      }
      .append(" ")
      .append(account.entity.lastName)
    binding.employeeTitle.text = account.entity.title
  }
}
