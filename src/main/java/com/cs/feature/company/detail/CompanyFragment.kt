/*
 * Shows one company. The view model supplies the load state and the toolbar name, while the About
 * part and the tag list live in child fragments placed into the layout's two containers. The
 * fragment is the tag list's parent: it hands over the injected company tag provider and answers
 * the tag callbacks. Every flow is collected in the view lifecycle scope, so updates stop when the
 * view is destroyed and start again with the next view.
 */
package com.cs.feature.company.detail

import android.os.Bundle
import android.view.View
import androidx.fragment.app.commit
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.cs.api.tag.TagContext
import com.cs.db.tag.TagEntity
import com.cs.feature.company.R
import com.cs.feature.company.databinding.FragmentCompanyBinding
import com.cs.feature.tag.TagsListContract
import com.cs.feature.tag.TagsListFragment
import com.cs.ui.CSFragment
import com.cs.ui.ext.safeNavigate
import com.cs.ui.route.AppRouter
import com.cs.ui.setUIState
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import reactivecircus.flowbinding.android.view.clicks
import reactivecircus.flowbinding.appcompat.navigationClicks

/** A company: its name, its About part and its tags, and a way to its employees. */
@AndroidEntryPoint(CSFragment::class)
class CompanyFragment : Hilt_CompanyFragment(R.layout.fragment_company), TagsListContract.Parent {

    @Inject
    lateinit var appRouter: AppRouter

    @Inject
    lateinit var companyTagProvider: CompanyTagProvider

    override val provider: TagsListContract.Provider get() = companyTagProvider

    /**
     * Read lazily from the fragment arguments. getInt yields 0 if companyId is missing, whereas
     * the view model's checkNotNull throws instead.
     */
    private val companyId by lazy { requireArguments().getInt("companyId") }
    private val viewModel: CompanyDetailViewModel by viewModels()
    private val binding by viewBinding(FragmentCompanyBinding::bind)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.watchStateValue { it.uiState }.onEach(binding.companyLazy::setUIState).launchIn(viewLifecycleOwner.lifecycleScope)
        // filterNotNull holds back the toolbar update until a company has loaded.
        viewModel.watchStateValue { it.company }.filterNotNull()
            .onEach { binding.companyToolbar.title = it.entity.name }
            .launchIn(viewLifecycleOwner.lifecycleScope)
        binding.companyToolbar.navigationClicks().onEach { findNavController().navigateUp() }.launchIn(viewLifecycleOwner.lifecycleScope)
        binding.companyEmployeesButton.clicks()
            .onEach {
                findNavController().safeNavigate(appRouter.toEmployeesRoute(companyId))
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)
        // On recreation the fragment manager restores the child fragments itself. Replacing them
        // only on a fresh start keeps new copies from being built over the restored ones.
        if (savedInstanceState == null) {
            childFragmentManager.commit {
                replace(R.id.company_about, CompanyAboutFragment())
                replace(R.id.company_tags, TagsListFragment.newInstance(companyId))
            }
        }
    }

    /**
     * Both tag callbacks return false and take no other action.
     */
    override fun tagSelected(tag: TagEntity, context: TagContext): Boolean = false

    override fun tagInfo(tag: TagEntity, context: TagContext): Boolean = false
}
