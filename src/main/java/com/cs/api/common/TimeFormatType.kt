package com.cs.api.common

/** How an event shows times; [toString] is the form the backend writes. */
enum class TimeFormatType(private val value: String) {
    TwelveHour("12h"),
    TwentyFourHour("24h");

    override fun toString() = value
}
