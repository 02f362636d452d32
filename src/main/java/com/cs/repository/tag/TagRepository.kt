/*
 * Loads tags from the tag service, either all of them or only those the service marks popular.
 */
package com.cs.repository.tag

import com.cs.api.TagService
import com.cs.data.ValueRequest
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.Retrofit

@Singleton
class TagRepository @Inject constructor(retrofit: Retrofit) {
    private val service = retrofit.create(TagService::class.java)

    fun getPopularTags() = ValueRequest { service.tags(popular = true) }

    fun getTags() = ValueRequest { service.tags() }
}
