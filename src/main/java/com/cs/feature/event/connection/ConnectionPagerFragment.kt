/*
 * Shows two pages in a ViewPager2 with a tab strip bound to it, and hands each page the same event
 * navigation arguments. The title list drives both the page count and the tab labels, so the pages
 * and tabs stay in step.
 */
package com.cs.feature.event.connection

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.navArgs
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.cs.feature.event.EventFragmentArgs
import com.cs.feature.event.R
import com.cs.feature.event.connection.matches.ConnectionMatchesFragment
import com.cs.feature.event.connection.requests.ConnectionRequestsFragment
import com.cs.feature.event.databinding.FragmentConnectionPagerBinding
import com.google.android.material.tabs.TabLayoutMediator
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding

/** The event's Connections tab: the matches page and the requests page. */
class ConnectionPagerFragment : Fragment(R.layout.fragment_connection_pager) {

    private val args by navArgs<EventFragmentArgs>()
    private val binding by viewBinding(FragmentConnectionPagerBinding::bind)
    /**
     * The order fixes the page order: index 0 is the matches page and index 1 is the requests
     * page.
     */
    private val titles = listOf(R.string.connection_tab_matches, R.string.connection_tab_requests)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.connectionPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = titles.size

            // Any position other than 0 gets the requests page; with two titles, that can only be
            // position 1.
            override fun createFragment(position: Int) =
                if (position == 0) ConnectionMatchesFragment.newInstance(args) else ConnectionRequestsFragment.newInstance(args)
        }
        // attach runs after the adapter is set, so the mediator can create one tab per page, each
        // titled from titles at the same index.
        TabLayoutMediator(binding.connectionTabs, binding.connectionPager) { tab, position -> tab.setText(titles[position]) }.attach()
    }
}
