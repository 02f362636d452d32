package com.cs.db.location

data class LocationEntity(
    val id: Int,
    val name: String,
    val address: String,
    val city: String?,
    val state: String?
) {
    /** The address as a maps app searches it: street, city and state, the missing ones left out. */
    fun navigatableAddress(): String = listOfNotNull(address, city, state).joinToString(", ")
}
