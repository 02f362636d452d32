package com.cs.api.matches

/** Where the signed-in account stands with another: connected, neither asked, asked them, or asked by them. */
enum class MatchStatus { Connected, NotConnected, RequestedConnection, RequestingConnection }
