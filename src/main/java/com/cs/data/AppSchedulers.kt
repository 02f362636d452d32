/*
 * Bundles the main, I/O and computation RxJava schedulers so they can be injected as one value.
 */
package com.cs.data

import io.reactivex.Scheduler

data class AppSchedulers(
    val main: Scheduler,
    val io: Scheduler,
    val computation: Scheduler
)
