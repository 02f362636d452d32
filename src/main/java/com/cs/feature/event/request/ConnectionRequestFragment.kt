/*
 * Shows an incoming connection request: the sender's profile, the message, the seeking and
 * providing tags in one scrolling list, and accept and ignore buttons. The view model is built
 * from the navigation arguments through an injected factory. Each piece of its state is read with
 * watchStateValue, stripped of nulls and observed as LiveData tied to the view lifecycle. Button
 * and toolbar clicks are collected as flows and forwarded to the view model or to navigation. The
 * header rows read the shared name field when they bind, so they are rebound whenever the
 * receiver's name arrives.
 */
package com.cs.feature.event.request

import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.ConcatAdapter
import com.bumptech.glide.Glide
import com.cs.api.tag.TagContext
import com.cs.data.fullName
import com.cs.db.tag.TagEntity
import com.cs.feature.event.R
import com.cs.feature.event.databinding.FragmentConnectionRequestBinding
import com.cs.feature.tag.TagAdapter
import com.cs.ui.CSFragment
import com.cs.feature.tag.databinding.ItemTagBinding
import com.cs.ui.databinding.ItemHeaderTwoLineBinding
import com.cs.ui.ext.glide.loadThemedProfileIcon
import com.cs.ui.ext.setTextOrHide
import com.cs.ui.lazy.LazyButton
import com.cs.ui.recyclerview.SpaceItemDecoration
import com.cs.ui.recyclerview.adapter.SingletonAdapter
import com.cs.ui.setUIState
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import reactivecircus.flowbinding.android.view.clicks
import reactivecircus.flowbinding.appcompat.navigationClicks

@AndroidEntryPoint(CSFragment::class)
class ConnectionRequestFragment :
    Hilt_ConnectionRequestFragment(R.layout.fragment_connection_request) {

    /**
     * Read only inside the factoryProducer lambda, so it must be injected before viewModel is
     * first touched, which happens in onViewCreated.
     */
    @Inject
    lateinit var factory: ConnectionRequestViewModel.Factory

    internal val args: ConnectionRequestFragmentArgs by navArgs()

    /**
     * Scoped to this fragment's own viewModelStore, and all five navigation arguments are handed
     * to the factory when the view model is first created.
     */
    private val viewModel: ConnectionRequestViewModel by createViewModelLazy(
        ConnectionRequestViewModel::class,
        { viewModelStore },
        factoryProducer = {
            factory.getFactory(
                args.senderAccountId,
                args.receiverAccountId,
                args.connectionKey,
                args.connectionName,
                args.hash
            )
        }
    )
    private val binding by viewBinding(FragmentConnectionRequestBinding::bind)

    /**
     * Shared between the receiverName observer, which writes it, and the two header bind
     * functions, which read it; it stays null until the first non-null name is emitted.
     */
    private var name: String? = null

    /**
     * Holds a single Unit item, so position 0 is its only row; this is why the name observer
     * refreshes index 0.
     */
    internal val seekingHeaderAdapter =
        SingletonAdapter(listOf(Unit), ItemHeaderTwoLineBinding::inflate, ::bindSeekingHeader)
    private val seekingAdapter = TagAdapter.simple(TagContext.SeekingTags, ::bindTag, ::isTagSelected)
    internal val providingHeaderAdapter =
        SingletonAdapter(listOf(Unit), ItemHeaderTwoLineBinding::inflate, ::bindProvidingHeader)
    private val providingAdapter = TagAdapter.simple(TagContext.ProvidingTags, ::bindTag, ::isTagSelected)
    /**
     * Adapter order fixes the screen order: seeking header, seeking tags, providing header,
     * providing tags.
     */
    private val screenAdapter =
        ConcatAdapter(seekingHeaderAdapter, seekingAdapter, providingHeaderAdapter, providingAdapter)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        with(binding) {
            connectionTags.apply {
                addItemDecoration(SpaceItemDecoration(1, requireContext()))
                adapter = screenAdapter
            }
            // Collected in the view lifecycle scope, so the collection stops when the view is
            // destroyed, even while the fragment itself lives on.
            connectionToolbar.navigationClicks()
                .onEach { findNavController().navigateUp() }
                .launchIn(viewLifecycleOwner.lifecycleScope)
            connectionAccept.clicks()
                .onEach { viewModel.accept() }
                .launchIn(viewLifecycleOwner.lifecycleScope)
            connectionIgnore.clicks()
                .onEach { viewModel.ignore() }
                .launchIn(viewLifecycleOwner.lifecycleScope)

            // distinctUntilChanged skips rebinding, and reloading the icon through Glide, when
            // other parts of the state change but the account does not.
            viewModel.watchStateValue { it.account }
                .filterNotNull()
                .distinctUntilChanged()
                .asLiveData()
                .observe(viewLifecycleOwner) {
                    connectionName.setText(it.entity.fullName)
                    connectionTitle.setTextOrHide(it.company?.name)
                    Glide.with(this@ConnectionRequestFragment)
                        .loadThemedProfileIcon(it.entity, requireContext())
                        .into(connectionIcon)
                }
            viewModel.watchStateValue { it.receiverName }
                .filterNotNull()
                .distinctUntilChanged()
                .asLiveData()
                .observe(viewLifecycleOwner) {
                    name = it
                    // Only shown headers are rebound here; a hidden header picks up the current
                    // name on its next bind, because the bind functions read the field at that
                    // point.
                    if (seekingHeaderAdapter.isVisible) {
                        seekingHeaderAdapter.notifyItemChanged(0)
                    }
                    if (providingHeaderAdapter.isVisible) {
                        providingHeaderAdapter.notifyItemChanged(0)
                    }
                }
            viewModel.watchStateValue { it.message }
                .filterNotNull()
                .distinctUntilChanged()
                .asLiveData()
                .observe(viewLifecycleOwner) { connectionMessageBody.setText(it) }
            // One flag drives both buttons, so accept and ignore are always enabled or disabled
            // together.
            viewModel.watchStateValue { it.acceptEnabled }
                .filterNotNull()
                .distinctUntilChanged()
                .asLiveData()
                .observe(viewLifecycleOwner) {
                    connectionAccept.isEnabled = it
                    connectionIgnore.isEnabled = it
                }
            viewModel.watchStateValue { it.seekingTags }
                .filterNotNull()
                .distinctUntilChanged()
                .asLiveData()
                .observe(viewLifecycleOwner) { tags ->
                    seekingAdapter.submitList(tags) {
                        // Runs in the submitList commit callback, after the new list is applied,
                        // so the header and spacer match the displayed rows; an empty list hides
                        // the header.
                        seekingHeaderAdapter.isVisible = tags.isNotEmpty()
                        verifySpace()
                    }
                }
            viewModel.watchStateValue { it.providingTags }
                .filterNotNull()
                .distinctUntilChanged()
                .asLiveData()
                .observe(viewLifecycleOwner) { tags ->
                    providingAdapter.submitList(tags) {
                        providingHeaderAdapter.isVisible = tags.isNotEmpty()
                        verifySpace()
                    }
                }

            // Debounced by 250 ms with no distinct filter: for example, a loading state followed
            // by a loaded state 100 ms later shows only the loaded one.
            viewModel.watchStateValue { it.lazyState }
                .filterNotNull()
                .debounce(250)
                .asLiveData()
                .observe(viewLifecycleOwner) { connectionTagsLazy.setUIState(it) }

            // Wrappers are created once per view creation and captured by the observer below.
            val ignore = LazyButton(binding.connectionIgnore)
            val accept = LazyButton(binding.connectionAccept)
            viewModel.watchStateValue { it.buttonState }
                .filterNotNull()
                .distinctUntilChanged()
                .asLiveData()
                .observe(viewLifecycleOwner) {
                    // Both buttons show the same loading state.
                    ignore.isLoading(it)
                    accept.isLoading(it)
                }
        }
    }

    /**
     * Shows the spacer only when the content is taller than the root, for example 2400 against
     * 1920 pixels; with 1500 against 1920, or with both heights still 0 before layout, it is
     * hidden.
     */
    internal fun verifySpace() {
        binding.connectionTagsSpace.isVisible = binding.connectionContent.height > binding.root.height
    }

    /**
     * The Unit parameter matches the binder signature of a SingletonAdapter whose single item is
     * Unit.
     */
    private fun bindSeekingHeader(view: ItemHeaderTwoLineBinding, unit: Unit) {
        view.title.text = "$name is seeking the following from you"
        view.subtitle.text = "Your Tags that $name would like to connect on:"
    }

    private fun bindProvidingHeader(view: ItemHeaderTwoLineBinding, unit: Unit) {
        view.title.text = "$name is providing the following"
        view.subtitle.text = "$name's would like to connect on:"
    }

    /**
     * Every tag row gets the same text colour and string resource, whatever the entity.
     */
    private fun bindTag(view: ItemTagBinding, entity: TagEntity) {
        view.itemTagMatchText.apply {
            setTextColor(requireContext().getColor(R.color.textPrimary))
            setText(R.string.app_tag)
        }
    }

    private fun isTagSelected(entity: TagEntity): Boolean {
        return false
    }
}
