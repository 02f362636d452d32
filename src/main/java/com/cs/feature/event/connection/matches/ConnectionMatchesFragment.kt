/*
 * Shows one event's connection matches and its sponsors in two lists under a swipe-to-refresh
 * layout, driven by a view model created for that event's id. A swipe calls the view model's
 * refresh, and a tap on a match with a user or on a sponsor builds a route through AppRouter and
 * navigates with the parent fragment's nav controller. Slices of view model state are watched
 * separately, with nulls dropped, and pushed into the adapters and views under the view lifecycle.
 * The loading or empty state is debounced, so only the last value after 250 ms without changes is
 * shown.
 */
package com.cs.feature.event.connection.matches

import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.bumptech.glide.Glide
import com.cs.data.fullName
import com.cs.db.event.sponsor.SponsorEntity
import com.cs.feature.event.EventFragmentArgs
import com.cs.feature.event.R
import com.cs.feature.event.databinding.FragmentConnectionMatchesBinding
import com.cs.feature.event.databinding.ItemMatchBinding
import com.cs.feature.event.databinding.ItemSponsorSmallBinding
import com.cs.ui.CSFragment
import com.cs.ui.ext.assistedViewModel
import com.cs.ui.ext.safeNavigate
import com.cs.ui.ext.setErrorIcon
import com.cs.ui.ext.setTextOrHide
import com.cs.ui.ext.glide.loadCompanyIcon
import com.cs.ui.ext.glide.loadThemedProfileIcon
import com.cs.ui.recyclerview.SpaceItemDecoration
import com.cs.ui.recyclerview.adapter.SimpleListAdapter
import com.cs.ui.route.AppRouter
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import reactivecircus.flowbinding.swiperefreshlayout.refreshes

/**
 * Hilt generates the Hilt_ base class, which here extends CSFragment and injects the fields below.
 */
@AndroidEntryPoint(CSFragment::class)
class ConnectionMatchesFragment :
    Hilt_ConnectionMatchesFragment(R.layout.fragment_connection_matches) {

    @Inject
    lateinit var factory: ConnectionMatchesViewModel.Factory

    @Inject
    lateinit var appRouter: AppRouter

    val args by navArgs<EventFragmentArgs>()
    /**
     * The view model is created on first access with args.eventId, so the arguments must already
     * be set by then.
     */
    private val viewModel: ConnectionMatchesViewModel by assistedViewModel { factory.create(args.eventId) }
    private val binding by viewBinding(FragmentConnectionMatchesBinding::bind)
    /**
     * The adapters are fields, so the same instances are attached again each time the view is
     * recreated.
     */
    private val matchAdapter: SimpleListAdapter<ConnectionMatchesContract.MatchItem, ItemMatchBinding> =
        SimpleListAdapter(ItemMatchBinding::inflate, this::bindConnection)
    private val sponsorAdapter: SimpleListAdapter<SponsorEntity, ItemSponsorSmallBinding> =
        SimpleListAdapter(ItemSponsorSmallBinding::inflate, this::bindSponsor)

    companion object {
        // Storing the args in the arguments bundle lets navArgs read them just as it does for a
        // fragment opened through navigation.
        fun newInstance(args: EventFragmentArgs): Fragment = ConnectionMatchesFragment()
            .apply {
                arguments = args.toBundle()
            }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.connectionMatchesLazy.apply {
            setErrorIcon(R.drawable.ic_connections)
            setErrorText(getString(R.string.emptyConnections))
        }
        binding.connectionMatchesList.adapter = matchAdapter
        binding.connectionSponsors.apply {
            addItemDecoration(SpaceItemDecoration(0, context))
            adapter = sponsorAdapter
        }
        binding.connectionMatches.run {
            // Each swipe emits once, and the collection is cancelled when the view is destroyed.
            refreshes()
                .onEach { viewModel.refresh() }
                .launchIn(viewLifecycleOwner.lifecycleScope)
        }
        // Matches without a user are dropped, so tapping them does nothing. requireParentFragment
        // throws if this fragment is not nested in another fragment.
        matchAdapter.clicks
            .mapNotNull { it.model.user?.id }
            .map { appRouter.accountRoute(args.eventId, it) }
            .onEach { requireParentFragment().findNavController().safeNavigate(it) }
            .launchIn(viewLifecycleOwner.lifecycleScope)
        sponsorAdapter.clicks
            .map { appRouter.sponsorRoute(it.model) }
            .onEach { requireParentFragment().findNavController().safeNavigate(it) }
            .launchIn(viewLifecycleOwner.lifecycleScope)
        // distinctUntilChanged skips submitting an equal list again.
        viewModel.watchStateValue { it.matches }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner, MatchListObserver(matchAdapter))
        viewModel.watchStateValue { it.sponsors }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner, SponsorListObserver(sponsorAdapter))
        // An empty sponsor list maps to true, which hides the sponsor group. A list with one
        // sponsor shows it.
        viewModel.watchStateValue { it.sponsors.isEmpty() }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) {
                binding.sponsorsGroup.isVisible = !it
            }
        viewModel.watchStateValue { it.isRefreshing }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) {
                binding.connectionMatches.isRefreshing = it
            }
        // This slice has no distinctUntilChanged. If loading is followed by content within 250 ms,
        // only the content state reaches setState.
        viewModel.watchStateValue { it.lazyState }
            .filterNotNull()
            .debounce(250)
            .asLiveData()
            .observe(viewLifecycleOwner) {
                binding.connectionMatchesLazy.setState(it)
            }
    }

    private fun bindConnection(view: ItemMatchBinding, connection: ConnectionMatchesContract.MatchItem) {
        // A match without a user clears the icon and passes null to both text fields.
        connection.user?.let {
            Glide.with(this)
                .loadThemedProfileIcon(it.entity, requireContext())
                .into(view.matchIcon)
        } ?: Glide.with(this).clear(view.matchIcon)
        view.matchTitle.setTextOrHide(connection.user?.entity?.title)
        view.matchName.setTextOrHide(connection.user?.entity?.run { fullName })
    }

    private fun bindSponsor(itemBinding: ItemSponsorSmallBinding, sponsor: SponsorEntity) {
        // The Glide request is scoped to the item view, not to the fragment.
        Glide.with(itemBinding.root)
            .loadCompanyIcon(sponsor.icon)
            .into(itemBinding.sponsorLogo)
        // The logo carries the sponsor name as its description, since the item shows no text.
        itemBinding.sponsorLogo.contentDescription = sponsor.name
    }
}
