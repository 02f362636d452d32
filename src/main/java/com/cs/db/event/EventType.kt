package com.cs.db.event

/** Which events a list shows: the account's registered ones, or the public ones. */
enum class EventType { Registered, Public }
