/*
 * Holds one session row as an immutable value that is Diffable by its id, and derives two survey
 * flags from the nullable survey ids.
 */
package com.cs.db.event.session

import com.cs.data.Diffable

import org.threeten.bp.LocalTime

data class SessionEntity(
        override val id: Int,
        val name: String,
        val room: String?,
        val description: String?,
        val slug: String,
        val mandatory: Boolean,
        val breakout: Boolean,
        val full: Boolean,
        val dayId: Int,
        val parentId: Int?,
        val surveyId: Int?,
        val surveyResponseId: Int?,
        val startTime: LocalTime,
        val endTime: LocalTime,
        val time: String,
        val thumbImage: String,
        val smallImage: String,
        val mediumImage: String,
        val livestreamId: Int?
) : Diffable<Int> {
    /**
     * A survey counts as present only when surveyId is non-null and zero or above, so null or -1
     * both give false.
     */
    val hasSurvey get() = surveyId != null && surveyId >= 0
    /**
     * Checks hasSurvey first, so a surveyResponseId of 5 still yields false when surveyId is null
     * or negative.
     */
    val isSurveyComplete get() = hasSurvey && surveyResponseId != null && surveyResponseId >= 0
}
