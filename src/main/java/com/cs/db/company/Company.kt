package com.cs.db.company

import com.cs.db.location.LocationEntity

data class CompanyEntity(
    val id: Int,
    val name: String,
    val foundedYear: Int?,
    val size: Int?,
    val description: String?,
    val phoneNumber: String?,
    val facebookUrl: String?,
    val twitterUrl: String?,
    val linkedInUrl: String?,
    val websiteUrl: String?,
    val background: String?,
    val logo: String?
)

/** A company with its main location, the first of its locations. */
data class Company(val id: Int, val entity: CompanyEntity, val location: LocationEntity?)
