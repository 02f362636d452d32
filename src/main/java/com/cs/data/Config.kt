package com.cs.data

/**
 * The app's settings. [apiBaseUrl] is where the backend answers; it defaults to this machine
 * (see README), and the system property `pmbc.api.url` sets it.
 */
data class Config(
    val apiBaseUrl: String,
    val enableCompanies: Boolean,
    val isContainerApp: Boolean
)
