package com.cs.api.event.livestream

/** What a livestream belongs to: the event itself or one of its sessions. */
enum class LiveStreamableType { Event, Session }
