package com.cs.data

/** An item that lists tell apart by its id. */
interface Diffable<T> {
    val id: T
}
