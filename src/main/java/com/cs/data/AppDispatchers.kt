/*
 * Bundles the main, I/O and computation coroutine dispatchers so they can be injected as one
 * value.
 */
package com.cs.data

import kotlinx.coroutines.CoroutineDispatcher

data class AppDispatchers(
    val main: CoroutineDispatcher,
    val io: CoroutineDispatcher,
    val computation: CoroutineDispatcher
)
