/*
 * Supplies the tags list with an account's first name and its providing and seeking tags from the
 * event repository. The name comes as a one-value flow; each tag request loads the profile, then
 * looks up the tags it lists.
 */
package com.cs.feature.match

import com.cs.data.ValueRequest
import com.cs.feature.tag.TagsListContract
import com.cs.repository.event.EventRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.flow

/** An account's name and tags (-1 is the signed-in account). */
class MatchProfileTagProvider @Inject constructor(private val eventRepository: EventRepository) : TagsListContract.Provider {

    override fun getName(id: Int) = flow { emit(eventRepository.profile(id).firstName) }

    override fun getProvidingTags(id: Int) = ValueRequest { eventRepository.tags(eventRepository.profile(id).providingTags) }

    override fun getSeekingTags(id: Int) = ValueRequest { eventRepository.tags(eventRepository.profile(id).seekingTags) }
}
