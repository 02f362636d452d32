/*
 * Gives access to an event's bulletins: each method returns a ValueRequest built around the
 * matching call of a Retrofit service.
 */
package com.cs.repository.bulletin

import com.cs.api.BulletinService
import com.cs.data.ValueRequest
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.Retrofit

@Singleton
class BulletinRepository @Inject constructor(retrofit: Retrofit) {
    /**
     * Created once, since the repository is a singleton.
     */
    private val service = retrofit.create(BulletinService::class.java)

    /** The event's bulletins, the newest first. */
    fun bulletins(eventId: Int) = ValueRequest { service.bulletins(eventId) }

    /**
     * Fetches a single bulletin by its own id.
     */
    fun bulletin(id: Int) = ValueRequest { service.bulletin(id) }
}
