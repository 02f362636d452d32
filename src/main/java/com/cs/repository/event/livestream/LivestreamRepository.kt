/*
 * Loads an event's livestreams from the event service, which is built once from the injected
 * Retrofit. A list comes as an Observable whose coroutine producer sends one service result per
 * subscription and then completes.
 */
package com.cs.repository.event.livestream

import com.cs.api.EventService
import com.cs.api.event.livestream.LiveStreamableType
import com.cs.data.ValueRequest
import com.cs.db.event.livestream.LiveStreamEntity
import io.reactivex.Observable
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.rx2.rxObservable
import retrofit2.Retrofit

@Singleton
class LivestreamRepository @Inject constructor(retrofit: Retrofit) {
    private val service = retrofit.create(EventService::class.java)

    /** The event's livestreams of [type]; [Livestreams.lists] loads them for each subscriber. */
    fun getLivestreams(eventId: Int, type: LiveStreamableType) =
        Livestreams(rxObservable { send(service.livestreams(eventId, type)) })

    /**
     * One livestream, by its own id, is wrapped in a ValueRequest.
     */
    fun getLivestream(id: Int) = ValueRequest { service.livestream(id) }

    class Livestreams(val lists: Observable<List<LiveStreamEntity>>)
}
