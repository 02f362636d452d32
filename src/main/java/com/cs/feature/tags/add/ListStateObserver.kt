/*
 * Adapts a LiveData of tag lists to a SimpleListAdapter by handing each new list to submitList
 * unchanged.
 */
package com.cs.feature.tags.add

import androidx.lifecycle.Observer
import com.cs.ui.recyclerview.adapter.SimpleListAdapter
import com.cs.db.tag.TagEntity

internal class ListStateObserver(private val adapter: SimpleListAdapter<TagEntity, *>) : Observer<List<TagEntity>> {
    override fun onChanged(value: List<TagEntity>) = adapter.submitList(value)
}
