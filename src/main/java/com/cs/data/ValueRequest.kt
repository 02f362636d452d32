package com.cs.data

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.update

/**
 * A value the backend holds. The first collector of [get] loads it; [refresh] loads it again and
 * every collector sees the result; [cached] gives the loaded value, loading it if there is none.
 */
class ValueRequest<T>(private val load: suspend () -> T) {

    private val response = MutableStateFlow(Resource<T>(data = null, isLoading = true))
    private val started = AtomicBoolean(false)

    fun get(): Flow<Resource<T>> = response.onSubscription {
        if (started.compareAndSet(false, true)) refresh()
    }

    suspend fun refresh() {
        started.set(true)
        response.update { it.copy(isLoading = true) }
        val next = try {
            Resource(data = load())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Resource(data = response.value.data, error = e)
        }
        response.value = next
    }

    suspend fun cached(): T {
        response.value.data?.let { return it }
        refresh()
        val value = response.value
        return value.data ?: throw value.error ?: IllegalStateException("No data")
    }
}
