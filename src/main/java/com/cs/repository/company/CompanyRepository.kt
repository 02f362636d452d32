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

    companion object {
        internal fun JsonObject.toCompany() = Company(
            id = get("id").asInt,
            entity = ApiModule.gson.fromJson(this, CompanyEntity::class.java),
            location = getAsJsonArray("locations")?.firstOrNull()
                ?.let { ApiModule.gson.fromJson(it, LocationEntity::class.java) }
        )
    }
}
