package com.cs.api

import com.cs.api.event.survey.SurveyJson
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface SurveyService {
    /** The survey of the event with its `questions` embedded: one item, or none. */
    @GET("surveys?_embed=questions")
    suspend fun surveys(@Query("eventId") eventId: Int, @Query("id") id: Int): List<SurveyJson>

    @POST("surveyResponses")
    suspend fun submit(@Body response: Map<String, @JvmSuppressWildcards Any?>)
}
