/*
 * Shows a list of bulletin posts for one event. The event id comes from navigation arguments and
 * is passed to an assisted-injected view model. Two view-model state streams drive the screen: one
 * fills the list adapter and the other sets the loading or error state. Toolbar clicks go back,
 * and post clicks open the post screen. All observers are bound to the view lifecycle, so they
 * stop when the view is destroyed.
 */
package com.cs.feature.bulletin.board

import android.os.Bundle
import android.view.View
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.DividerItemDecoration
import com.cs.data.date.DateFormat
import com.cs.db.event.bulletin.BulletinEntity
import com.cs.feature.bulletin.R
import com.cs.feature.bulletin.databinding.FragmentBulletinBoardBinding
import com.cs.feature.bulletin.databinding.ItemBulletinPostBinding
import com.cs.ui.CSFragment
import com.cs.ui.ext.assistedViewModel
import com.cs.ui.ext.safeNavigate
import com.cs.ui.recyclerview.adapter.SimpleListAdapter
import com.cs.ui.setUIState
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import org.threeten.bp.format.DateTimeFormatter
import reactivecircus.flowbinding.appcompat.navigationClicks

@AndroidEntryPoint(CSFragment::class)
class BulletinBoardFragment : Hilt_BulletinBoardFragment(R.layout.fragment_bulletin_board) {

    /**
     * Builds the view model from the runtime event id, which Hilt cannot provide by itself.
     */
    @Inject lateinit var factory: BulletinBoardViewModel.Factory
    @Inject @DateFormat lateinit var formatter: DateTimeFormatter

    internal val args by navArgs<BulletinBoardFragmentArgs>()
    /**
     * Created lazily on first access, so args must already hold eventId by then.
     */
    private val viewModel: BulletinBoardViewModel by assistedViewModel { factory.create(args.eventId) }

    private val binding by viewBinding(FragmentBulletinBoardBinding::bind)

    /**
     * Created with the fragment but only binds rows after the view exists, which is after field
     * injection has set formatter for bindPost.
     */
    private val bulletinAdapter =
        SimpleListAdapter(ItemBulletinPostBinding::inflate, this::bindPost)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        with(binding) {
            bulletinList.addItemDecoration(
                DividerItemDecoration(
                    bulletinList.context,
                    DividerItemDecoration.VERTICAL
                )
            )
            bulletinList.adapter = bulletinAdapter
            // Null lists are skipped and repeated equal lists are dropped, so submitList only runs
            // when the posts actually change.
            viewModel.watchStateValue { it.bulletins }
                .filterNotNull()
                .distinctUntilChanged()
                .asLiveData()
                .observe(viewLifecycleOwner, bulletinAdapter::submitList)
            // The same filtering is applied to uiState, which then drives the bulletinLazy view's
            // state.
            viewModel.watchStateValue { it.uiState }
                .filterNotNull()
                .distinctUntilChanged()
                .asLiveData()
                .observe(viewLifecycleOwner, bulletinLazy::setUIState)

            bulletinToolbar.navigationClicks()
                .onEach { findNavController().navigateUp() }
                .launchIn(viewLifecycleOwner.lifecycleScope)
            // Each clicked row becomes a navigation action that carries both the event id and the
            // post's id.
            bulletinAdapter.clicks
                .map { BulletinBoardFragmentDirections.actionBulletinBoardToBulletinPost(args.eventId, it.item.id) }
                .onEach(findNavController()::safeNavigate)
                .launchIn(viewLifecycleOwner.lifecycleScope)
        }
    }

    private fun bindPost(
        view: ItemBulletinPostBinding,
        item: BulletinEntity,
    ) {
        with(view) {
            bulletinPostItemTypeTV.text = item.postType
            // Dates are formatted per row with the injected formatter, so the display pattern is
            // set outside this class.
            bulletinPostItemDateTV.text = formatter.format(item.sentAt)
            bulletinPostItemTextTV.text = item.post
        }
    }
}
