package com.cs.feature.match

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.commit
import com.cs.api.tag.TagContext
import com.cs.db.tag.TagEntity
import com.cs.feature.tag.TagsListContract
import com.cs.feature.tag.TagsListFragment

/** "accountId,eventId,x": the ids a tag page is handed. */
fun tripleToIntString(ids: Triple<Int, Int, Int>) = ids.toList().joinToString(",")

/**
 * The tags tab of a profile: the account's tags in a TagsListFragment, for which this page stands
 * in as the parent, handing on to its own [parent].
 */
class MatchProfileTagFragment : Fragment(), TagsListContract.Parent {

    /** The profile that holds this page in its pager; a page restored after a restart finds it too. */
    private val parent get() = requireParentFragment() as TagsListContract.Parent

    /** Takes the ids of [tripleToIntString]; the first is the account's. */
    fun passThrough(ids: String) {
        arguments = bundleOf("ids" to ids)
    }

    /** The parent is always the fragment that holds this page (see [parent]). */
    @Suppress("UNUSED_PARAMETER")
    fun setParent(parent: TagsListContract.Parent) = Unit

    override val provider get() = parent.provider

    override fun tagSelected(tag: TagEntity, context: TagContext) = parent.tagSelected(tag, context)

    override fun tagInfo(tag: TagEntity, context: TagContext) = parent.tagInfo(tag, context)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentContainerView(inflater.context).apply { id = R.id.match_profile_tags }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            val accountId = requireArguments().getString("ids")!!.substringBefore(',').toInt()
            childFragmentManager.commit { replace(R.id.match_profile_tags, TagsListFragment.newInstance(accountId)) }
        }
    }
}
