package com.cs.data

import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime

/** This time in the device's zone, as the screens show it. */
fun LocalDateTime.toZoned(): ZonedDateTime = atZone(ZoneId.systemDefault())
