package com.cs.api

import com.cs.db.tag.TagEntity
import retrofit2.http.GET
import retrofit2.http.Query

interface TagService {
    /** Every tag, or with [popular] true only the popular ones. */
    @GET("tags")
    suspend fun tags(@Query("popular") popular: Boolean? = null): List<TagEntity>
}
