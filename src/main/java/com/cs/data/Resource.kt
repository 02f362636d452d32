package com.cs.data

/** One state of a [ValueRequest]: the data so far, whether a load runs, and the last failure. */
data class Resource<T>(
    val data: T?,
    val isLoading: Boolean = false,
    val error: Throwable? = null
)
