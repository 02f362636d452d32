package com.cs.repository.company

import com.cs.api.ApiModule
import com.cs.api.CompanyService
import com.cs.api.tag.TagContext
import com.cs.data.ValueRequest
import com.cs.db.account.Account
import com.cs.db.company.Company
import com.cs.db.company.CompanyEntity
import com.cs.db.location.LocationEntity
import com.cs.db.tag.TagEntity
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.Retrofit

@Singleton
class CompanyRepository @Inject constructor(retrofit: Retrofit) {
    private val service = retrofit.create(CompanyService::class.java)

    fun getCompany(id: Int) = ValueRequest { service.company(id).toCompany() }

    /** The company's providing or seeking tags; a company with none gives an empty list. */
    fun getTags(id: Int, context: TagContext) = ValueRequest {
        val company = service.company(id)
        val ids = company.getAsJsonArray(if (context == TagContext.ProvidingTags) "providingTags" else "seekingTags")
            ?.map { it.asInt }.orEmpty()
        if (ids.isEmpty()) emptyList<TagEntity>() else service.tags(ids)
    }

    fun getEmployees(companyId: Int) = ValueRequest { service.employees(companyId).map(::Account) }

    /** The companies taking part in the event. */
    fun getEventCompanies(eventId: Int) = ValueRequest {
        val ids = service.eventCompanies(eventId).map { it.get("companyId").asInt }
        if (ids.isEmpty()) emptyList() else service.companies(ids).map { it.toCompany() }
    }

    // Company sign-up: finding, making and joining a company, and its locations.

    /** Companies whose fields hold [query] (every one for a blank query), each with its main location. */
    fun searchCompanies(query: String) = ValueRequest { service.search(query.ifBlank { null }).map { it.toCompany() } }

    private val locationRequests = ConcurrentHashMap<Int, ValueRequest<List<LocationEntity>>>()

    /** The locations of company [companyId], loaded again when [addLocation] adds one to it. */
    fun getLocations(companyId: Int): ValueRequest<List<LocationEntity>> =
        locationRequests.getOrPut(companyId) { ValueRequest { service.locations(companyId) } }

    /** A new location of company [companyId], or of none yet when it is -1. */
    suspend fun addLocation(companyId: Int, name: String, address: String, city: String?, state: String?) = runCatching {
        service.createLocation(
            mapOf("companyId" to companyId.takeIf { it != -1 }, "name" to name, "address" to address, "city" to city, "state" to state)
        )
    }.onSuccess { locationRequests[companyId]?.refresh() }

    /** Makes a company and gives it location [locationId]; gives the company's id. */
    suspend fun createCompany(name: String, website: String?, description: String?, locationId: Int) = runCatching {
        val id = service.createCompany(mapOf("name" to name, "websiteUrl" to website, "description" to description))
            .get("id").asInt
        service.updateLocation(locationId, mapOf("companyId" to id))
        id
    }

    companion object {
        internal fun JsonObject.toCompany() = Company(
            id = get("id").asInt,
            entity = ApiModule.gson.fromJson(this, CompanyEntity::class.java),
            location = getAsJsonArray("locations")?.firstOrNull()
                ?.let { ApiModule.gson.fromJson(it, LocationEntity::class.java) }
        )
    }
}
