/*
 * Shows an event's incoming connection requests as a list with swipe-to-refresh and an empty or
 * error state. The view model is built from an injected factory and the event id taken from the
 * fragment arguments. Its state feeds two views: the lazy-state container and the row adapter.
 * Button presses on a row come back through the adapter's click flow and become ignore or accept
 * calls on the view model, or navigation to a request detail screen.
 */
package com.cs.feature.event.connection.requests

import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.DividerItemDecoration
import com.bumptech.glide.Glide
import com.cs.data.fullName
import com.cs.db.event.matches.Match
import com.cs.feature.event.EventFragmentArgs
import com.cs.feature.event.EventFragmentDirections
import com.cs.feature.event.R
import com.cs.feature.event.databinding.FragmentConnectionRequestsBinding
import com.cs.feature.event.databinding.ItemConnectionRequestBinding
import com.cs.ui.CSFragment
import com.cs.ui.ext.setErrorIcon
import com.cs.ui.ext.setTextOrHide
import com.cs.ui.ext.glide.loadThemedProfileIcon
import com.cs.ui.recyclerview.adapter.SimpleListAdapter
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import reactivecircus.flowbinding.swiperefreshlayout.refreshes

@AndroidEntryPoint(CSFragment::class)
class ConnectionRequestsFragment :
    Hilt_ConnectionRequestsFragment(R.layout.fragment_connection_requests) {

    companion object {
        /**
         * Puts the arguments into the bundle that navArgs() reads, so the fragment works when
         * created directly rather than through a navigation action.
         */
        fun newInstance(args: EventFragmentArgs): Fragment {
            return ConnectionRequestsFragment()
                .apply {
                    arguments = args.toBundle()
                }
        }
    }

    @Inject
    lateinit var factory: ConnectionRequestsViewModel.Factory

    private val args: EventFragmentArgs by navArgs()

    /**
     * The lambda runs only on first access to viewModel, after Hilt has injected factory, so
     * eventId is read from arguments that are already set.
     */
    private val viewModel: ConnectionRequestsViewModel by viewModels {
        ConnectionRequestsViewModel.provideFactory(factory, args.eventId)
    }

    private val binding: FragmentConnectionRequestsBinding by viewBinding(FragmentConnectionRequestsBinding::bind)

    /**
     * Built once with the fragment, not with its view, so it outlives view recreation and is
     * reattached to each new RecyclerView in onViewCreated.
     */
    private val requestAdapter = SimpleListAdapter(
        ItemConnectionRequestBinding::inflate,
        this::bindMatch,
        this::initViewHolder
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.connectionRequestsLazy.apply {
            setErrorIcon(R.drawable.ic_connections)
            setErrorText(getString(R.string.emptyRequests))
        }
        binding.connectionRequestsList.apply {
            addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
            adapter = requestAdapter
        }
        // Collected in the view lifecycle scope so the subscription ends when the view is
        // destroyed and is not duplicated when it is recreated.
        requestAdapter.clicks
            .onEach { onMatchItemClicked(it.model, it.view) }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // Each swipe gesture asks the view model to reload; the results arrive through the state
        // observers below.
        binding.connectionRequests
            .refreshes()
            .onEach { viewModel.refresh() }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // The debounce only passes on a state once none newer has arrived for 250 ms, so a loading
        // state replaced by content 100 ms later is never shown.
        viewModel.watchStateValue { it.lazyState }
            .filterNotNull()
            .debounce(250)
            .asLiveData()
            .observe(viewLifecycleOwner) { binding.connectionRequestsLazy.setState(it) }

        // distinctUntilChanged skips resubmitting a list equal to the previous one.
        viewModel.watchStateValue { it.requests }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner) { requestAdapter.submitList(it) }
    }

    /**
     * All three buttons share the holder as their listener, so onMatchItemClicked tells them apart
     * only by view id.
     */
    private fun initViewHolder(holder: SimpleListAdapter<Match, ItemConnectionRequestBinding>.ViewHolder) {
        with(holder.binding) {
            connectionRequestButtonIgnore.setOnClickListener(holder)
            connectionRequestButtonMoreInfo.setOnClickListener(holder)
            connectionRequestButtonAccept.setOnClickListener(holder)
        }
    }

    private fun bindMatch(view: ItemConnectionRequestBinding, match: Match) {
        // The icon is only loaded when the matcher has an entity; otherwise a recycled row's icon
        // is cleared.
        match.matcher?.entity?.let {
            Glide.with(view.root)
                .loadThemedProfileIcon(it, requireContext())
                .into(view.connectionRequestIcon)
        } ?: Glide.with(view.root).clear(view.connectionRequestIcon)
        view.connectionRequestTags.apply {
            // With three tags the plural form for three is chosen and formatted with 3; with none
            // the text is still set but the view is hidden.
            text = resources.getQuantityString(R.plurals.request_tags, match.tags.size, match.tags.size)
            isVisible = match.tags.isNotEmpty()
        }
        view.connectionRequestName.text = match.matcher?.entity?.fullName
        view.connectionRequestMessage.setTextOrHide(match.entity.message)
        // Both buttons are set visible on every bind so a recycled row always shows them.
        view.connectionRequestButtonIgnore.isVisible = true
        view.connectionRequestButtonMoreInfo.isVisible = true
    }

    private fun onMatchItemClicked(match: Match, view: View) {
        when (view.id) {
            R.id.connection_request_button_ignore -> viewModel.ignore(match)
            // Passes accountId, receiverId, the match id as a string, the matcher's first name
            // (empty when there is no matcher entity) and the hash, in the order the action
            // declares.
            R.id.connection_request_button_moreInfo -> findNavController().navigate(
                EventFragmentDirections.actionEventFragmentToConnectionRequestFragment(
                    match.entity.accountId, match.entity.receiverId, match.id.toString(),
                    match.matcher?.entity?.firstName.orEmpty(), match.entity.hash
                )
            )
            R.id.connection_request_button_accept -> viewModel.accept(match)
        }
    }
}
