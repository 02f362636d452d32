/*
 * Feeds each emitted value into the sponsor adapter as a LiveData observer.
 */
package com.cs.feature.event.connection.matches

import androidx.lifecycle.Observer
import com.cs.db.event.sponsor.SponsorEntity
import com.cs.feature.event.databinding.ItemSponsorSmallBinding
import com.cs.ui.recyclerview.adapter.SimpleListAdapter

class SponsorListObserver<T>(private val adapter: SimpleListAdapter<SponsorEntity, ItemSponsorSmallBinding>) : Observer<T> {
    override fun onChanged(value: T) {
        // T is only cast here, so the observed source must emit a list of sponsor entities.
        adapter.submitList(value as List<SponsorEntity>)
    }
}
