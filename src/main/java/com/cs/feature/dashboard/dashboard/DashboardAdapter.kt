/*
 * Binds dashboard items to tiles and turns tile clicks into Selection values for the fragment. A
 * tile's theme art comes from the item's position, cycled through the theme list. bind and
 * selections use the same rule, so the art revealed on a tap matches the tile's own. Each item
 * type gets its title and subtitle from one when expression.
 */
package com.cs.feature.dashboard.dashboard

import androidx.annotation.DrawableRes
import androidx.lifecycle.LifecycleCoroutineScope
import com.cs.data.fullName
import com.cs.feature.dashboard.R
import com.cs.feature.dashboard.databinding.ItemDashboardBinding
import com.cs.ui.recyclerview.adapter.SimpleListAdapter
import com.cs.ui.theme.Theme
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import org.threeten.bp.format.DateTimeFormatter

/** The dashboard's items as tiles, each on a theme's art; a tap reaches [selections] with its centre. */
internal class DashboardAdapter(themes: List<Theme>, scope: LifecycleCoroutineScope) :
    SimpleListAdapter<DashboardContract.Item, ItemDashboardBinding>(
        ItemDashboardBinding::inflate,
        { binding, item -> bind(binding, item, themes.background(item)) }
    ) {

    /** A tap on [item] at ([x], [y]) in the window; [background] is the art to reveal, if any. */
    class Selection(@DrawableRes val background: Int?, val x: Float, val y: Float, val item: DashboardContract.Item)

    // For a tile at (100, 200) in the window, 300 wide and 80 high, the centre is (250, 240).
    // shareIn runs this mapping once per click for all collectors, and only while at least one is
    // collecting. Clicks made while none is collecting are not replayed.
    val selections = clicks.map { click ->
        val location = IntArray(2).also(click.view::getLocationInWindow)
        Selection(
            themes.background(click.model),
            location[0] + click.view.width / 2f,
            location[1] + click.view.height / 2f,
            click.model
        )
    }.shareIn(scope, SharingStarted.WhileSubscribed())

    private companion object {
        val date: DateTimeFormatter = DateTimeFormatter.ofPattern("MMMM d, yyyy")

        fun List<Theme>.background(item: DashboardContract.Item) =
            if (isEmpty()) null else this[item.position % size].base

        fun bind(binding: ItemDashboardBinding, item: DashboardContract.Item, @DrawableRes background: Int?) {
            val context = binding.root.context
            background?.let(binding.root::setBackgroundResource)
            // The when has no else branch, so each new item type needs its own title here.
            val (title, subtitle) = when (item) {
                DashboardContract.Item.LoadingEvent -> context.getString(R.string.dashboard_loading_event) to null
                is DashboardContract.Item.Event -> item.event.name to date.format(item.event.startDate)
                is DashboardContract.Item.NoEvent -> context.getString(R.string.dashboard_no_event) to null
                is DashboardContract.Item.Profile -> context.getString(R.string.dashboard_profile) to item.account.fullName
                DashboardContract.Item.Events -> context.getString(R.string.dashboard_events) to null
                is DashboardContract.Item.MyCompany -> context.getString(R.string.dashboard_my_company) to item.company.name
                DashboardContract.Item.NoCompany -> context.getString(R.string.dashboard_no_company) to null
                DashboardContract.Item.PublicEvents -> context.getString(R.string.dashboard_public_events) to null
                DashboardContract.Item.Registrations -> context.getString(R.string.dashboard_registrations) to null
                DashboardContract.Item.Logout -> context.getString(R.string.dashboard_logout) to null
            }
            binding.itemDashboardTitle.text = title
            // A null subtitle clears the text, so a recycled tile keeps no old subtitle.
            binding.itemDashboardSubtitle.text = subtitle
        }
    }
}
