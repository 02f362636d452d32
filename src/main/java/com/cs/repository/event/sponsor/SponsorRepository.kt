/*
 * Finds one sponsor by loading all of the event's sponsors and picking the matching id.
 */
package com.cs.repository.event.sponsor

import com.cs.api.EventService
import com.cs.data.ValueRequest
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.Retrofit

@Singleton
class SponsorRepository @Inject constructor(retrofit: Retrofit) {
    private val service = retrofit.create(EventService::class.java)

    /**
     * When no sponsor has sponsorId, first throws NoSuchElementException.
     */
    fun getSponsor(eventId: Int, sponsorId: Int) = ValueRequest { service.sponsors(eventId).first { it.id == sponsorId } }
}
