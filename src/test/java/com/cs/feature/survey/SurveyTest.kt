/*
 * Tests two survey flows against a backend process that serves the whole class. The first opens
 * survey 1 for event 1, checks the preview and goes through Quit and Back. It then rates one
 * question, picks a choice on the other and reads the submitted answers back from the backend. The
 * second logs in through the backend as another account and takes a session's survey. It then
 * reopens the session and expects the survey marked completed and its button disabled. Each tap by
 * text waits for that text to show, so most steps need no explicit wait.
 */
package com.cs.feature.survey

import androidx.core.os.bundleOf
import com.cs.feature.event.schedule.ScheduleTimeFormat
import com.cs.feature.event.schedule.session.SessionFragment
import com.cs.feature.survey.preview.SurveyPreviewFragment
import com.cs.feature.survey.questions.QuestionPagerFragment
import com.cs.feature.survey.success.SurveySuccessFragment
import com.galsalix.pmbc.AppTest
import com.galsalix.pmbc.AppTest.currentFragment
import com.galsalix.pmbc.AppTest.await
import com.galsalix.pmbc.AppTest.nav
import com.galsalix.pmbc.AppTest.navigate
import com.galsalix.pmbc.AppTest.tap
import com.galsalix.pmbc.AppTest.texts
import com.galsalix.pmbc.AppTest.view
import com.galsalix.pmbc.Backend
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SurveyTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = Backend()
    }

    @Test
    fun answersTheSessionSurveyAndSendsTheAnswers() {
        val app = AppTest.launchSignedIn()
        app.navigate(R.id.survey_graph, bundleOf("surveyId" to 1, "eventId" to 1))

        // The session survey has no name of its own: the preview shows its session's.
        AppTest.waitUntil { app.currentFragment() is SurveyPreviewFragment && app.texts(R.id.survey_preview_subtitle) == listOf("2 Questions") }
        assertEquals(listOf("Opening Keynote"), app.texts(R.id.survey_preview_title))

        // Quit on the first question goes back to the preview.
        app.tap("Start survey")
        app.tap("Quit")
        AppTest.waitUntil { app.currentFragment() is SurveyPreviewFragment }
        app.tap("Start survey")
        AppTest.waitUntil { app.currentFragment() is QuestionPagerFragment }

        // A second rating replaces the first; Back returns to the first question.
        app.tap("4")
        app.tap("5")
        app.tap("Next")
        app.tap("The questions")
        // On the last question the quit button reads Back and the footer shows Done.
        assertEquals(listOf("2/2", "Back", "Done"), app.texts(R.id.survey_questions_header_progress_text, R.id.survey_questions_footer_quit, R.id.survey_questions_footer_done))
        app.tap("Back")
        AppTest.waitUntil { app.texts(R.id.survey_questions_header_progress_text, R.id.survey_questions_footer_quit) == listOf("1/2", "Quit") }
        app.tap("Next")
        app.tap("Done")

        AppTest.waitUntil { app.currentFragment() is SurveySuccessFragment }
        // single() fails unless exactly one response is stored for this survey, event and account.
        val response = backend.get("surveyResponses?surveyId=1&eventId=1&accountId=1").asJsonArray.single().asJsonObject
        assertEquals(
            listOf(1 to 5, 2 to 2),
            response["answers"].asJsonArray.map { it.asJsonObject }.sortedBy { it["questionId"].asInt }
                .map { it["questionId"].asInt to (it["rating"] ?: it["choice"]).asInt }
        )
        app.tap("Done")
        AppTest.waitUntil { app.currentFragment() !is SurveySuccessFragment }
    }

    @Test
    fun aSessionsSurveyTakenReadsCompletedWhenTheSessionOpensAgain() {
        // Gets a token from the backend's login call and signs account 3 in with it.
        val login = JsonParser().parse(backend.post("auth/login", """{"email":"grace@example.com","password":"secret3"}""")).asJsonObject
        val app = AppTest.launchSignedIn(3, login["token"].asString)
        app.navigate(com.cs.feature.event.R.id.event_graph, bundleOf("eventId" to 1))
        val session = bundleOf("sessionId" to 1, "timeFormat" to ScheduleTimeFormat.TwentyFourHour)
        // Opens the session through the event graph's action, so the session screen sits on top of
        // the event screen.
        app.onActivity { app.nav().navigate(com.cs.feature.event.R.id.action_eventFragment_to_sessionFragment, session) }
        app.tap("Take Survey")
        listOf("Start survey", "5", "Next", "The questions", "Done").forEach { app.tap(it) }
        AppTest.waitUntil { app.currentFragment() is SurveySuccessFragment }
        app.tap("Done")
        app.await(SessionFragment::class.java)
        // Navigating the session action onto itself builds a new SessionFragment, which has to
        // load the survey state again.
        app.onActivity { app.nav().navigate(com.cs.feature.event.R.id.action_sessionFragment_self, session) }
        // await searches fragments at every nesting level and returns the last SessionFragment
        // that shows this text.
        app.await(SessionFragment::class.java, "Survey Completed")
        assertEquals(false, app.view<android.view.View>(com.cs.feature.event.R.id.session_survey).isEnabled)
    }
}
