package com.cs.api.event.survey

/** A survey of an event or of one of its sessions ([surveyable_type] "Session", [surveyableId]). */
data class SurveyJson(
    val id: Int,
    val name: String?,
    val surveyable_type: String?,
    val surveyableId: Int?,
    val questions: List<SurveyQuestionJson>?
)

/** A question answered by one of its [choices], or by a rating of 1 to 5 when it has none. */
data class SurveyQuestionJson(val id: Int, val question: String, val choices: List<Choice>?) {
    data class Choice(val id: Int, val text: String)
}

data class SurveyQuestionResponse(val id: Int, val questionId: Int, val rating: Int?, val choice: Int?, val comment: String?)

data class SurveyResponse(val id: Int, val answers: List<SurveyQuestionResponse>)
