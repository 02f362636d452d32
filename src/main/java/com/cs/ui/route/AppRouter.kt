/*
 * Builds NavRequests for the app's screens and sends them to whichever NavController is attached.
 * Route methods only build a graph id and a Bundle of arguments; a send overload delivers them
 * through safeNavigate. A route that can't be reached from the current destination is dropped, and
 * while no controller is attached, sends do nothing.
 */
package com.cs.ui.route

import androidx.annotation.IdRes
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import com.cs.api.event.livestream.LiveStreamableType
import com.cs.api.tag.TagContext
import com.cs.db.event.EventType
import com.cs.db.event.sponsor.SponsorEntity
import com.cs.ui.R
import com.cs.ui.ext.safeNavigate

/**
 * The app's routes, and the one place that sends them: on the NavController of the activity that
 * is shown (MainActivity attaches it).
 */
class AppRouter {

    /**
     * Null before attach and after the matching detach.
     */
    private var navController: NavController? = null

    fun attach(controller: NavController) {
        navController = controller
    }

    /**
     * Clears only if this exact instance is still attached, so a controller attached later isn't
     * undone by an older one's detach.
     */
    fun detach(controller: NavController) {
        if (navController === controller) navController = null
    }

    /**
     * Builds and sends in one step, with the route methods in scope: send { dashboardRoute() }.
     */
    fun send(route: AppRouter.() -> NavRequest) = send(route(this))

    fun send(route: NavRequest) = send(route, null)

    /** A route that is not reachable from the shown destination is dropped (see safeNavigate). */
    fun send(route: NavRequest, navOptions: NavOptions?) {
        // The safe call makes a send without a controller a silent no-op; the request is not kept
        // for later.
        navController?.safeNavigate(route, navOptions)
    }

    /**
     * bundleOf stores each pair under its key and throws IllegalArgumentException for a value type
     * it can't put in a Bundle.
     */
    private fun route(@IdRes id: Int, vararg args: Pair<String, Any?>) = NavRequest(id, bundleOf(*args))

    // The app's places: each route names a graph of app_graph and the arguments its start destination reads.

    fun landingRoute(pages: List<Enum<*>>) =
        route(R.id.landing_graph, "pages" to pages.map { it.ordinal }.toIntArray())

    fun loginRoute() = route(R.id.login_graph)

    fun signUpRoute() = route(R.id.required_signup_graph)

    fun toSignup() = signUpRoute()

    fun addCompanyRoute() = route(R.id.signup_graph, "dismiss" to true)

    fun dashboardRoute() = route(R.id.dashboard_graph)

    fun home() = dashboardRoute()

    fun notificationRoute(id: Int) = route(R.id.dashboard_graph, "notificationId" to id)

    fun teamsRoute(addTeam: Boolean) = route(R.id.teams_graph, "addTeam" to addTeam)

    fun eventListRoute(type: EventType) = route(R.id.events_graph, "eventType" to type)

    /**
     * A missing event is sent as -1, because the Bundle holds a plain Int: toCompanyRoute(7) sends
     * companyId 7 and eventId -1.
     */
    fun companyRoute(companyId: Int, eventId: Int?) =
        route(R.id.company_graph, "companyId" to companyId, "eventId" to (eventId ?: -1))

    fun toCompanyRoute(companyId: Int) = companyRoute(companyId, null)

    fun companiesListRoute(eventId: Int) = route(R.id.companies_graph, "eventId" to eventId, "select" to false)

    /**
     * Same graph and event as companiesListRoute; only select differs, true here and false there.
     */
    fun addCompaniesListRoute(eventId: Int) = route(R.id.companies_graph, "eventId" to eventId, "select" to true)

    fun toEmployeesRoute(companyId: Int) = route(R.id.employees_graph, "eventId" to -1, "companyId" to companyId)

    fun bulletinBoardRoute(eventId: Int) = route(R.id.bulletin_graph, "eventId" to eventId)

    fun eventRoute(eventId: Int) = route(R.id.event_graph, "eventId" to eventId)

    fun eventDescriptionRoute(id: Int) = route(R.id.description_graph, "eventId" to id)

    fun speakerRoute(eventId: Int, speakerId: Int) =
        route(R.id.speaker_graph, "eventId" to eventId, "speakerId" to speakerId)

    fun meetingRoute(eventId: Int, meetingId: Int) =
        route(R.id.meeting_detail_graph, "eventId" to eventId, "meetingId" to meetingId)

    /**
     * The id lists go in as IntArray, so the Bundle holds int arrays.
     */
    fun createMeetingRoute(eventId: Int, participants: List<Int>, providingTags: List<Int>, seekingTags: List<Int>) =
        route(
            R.id.create_meeting_graph,
            "eventId" to eventId,
            "participants" to participants.toIntArray(),
            "providingTags" to providingTags.toIntArray(),
            "seekingTags" to seekingTags.toIntArray()
        )

    fun livestreamListRoute(eventId: Int, type: LiveStreamableType) =
        route(R.id.livestream_list_graph, "eventId" to eventId, "type" to type)

    fun accountRoute(eventId: Int, accountId: Int) =
        route(R.id.match_profile_graph, "eventId" to eventId, "accountId" to accountId)

    /**
     * accountRoute with eventId -1; currentProfileRoute also sends -1 for accountId.
     */
    fun accountDetailRoute(accountId: Int) = accountRoute(-1, accountId)

    /** The signed-in account's own profile. */
    fun currentProfileRoute() = accountRoute(-1, -1)

    fun sponsorRoute(sponsor: SponsorEntity) =
        route(R.id.sponsor_graph, "eventId" to sponsor.eventId, "sponsorId" to sponsor.id)

    fun exhibitor(eventId: Int, exhibitorId: Int) =
        route(R.id.exhibitor_graph, "eventId" to eventId, "exhibitorId" to exhibitorId)

    fun chatChannelRoute(channel: String) = route(R.id.chat_graph, "channel" to channel)

    /**
     * Chat graph on the messaging channel with no chatId. launchChat adds a chatId and, unlike the
     * other route methods, sends at once.
     */
    fun toChatRoute() = chatChannelRoute("messaging")

    /** Opens one chat. */
    fun launchChat(chatId: String) = send(route(R.id.chat_graph, "channel" to "messaging", "chatId" to chatId))

    /**
     * The tag context defaults to ProvidingTags.
     */
    fun addTagsRoute(tags: List<Int>) = addTagsRoute(TagContext.ProvidingTags, tags)

    fun addTagsRoute(type: TagContext, tags: List<Int>) =
        route(R.id.add_tags_graph, "type" to type, "tags" to tags.toIntArray())

    fun eventNoteRoute(eventId: Int) = route(R.id.notes_graph, "eventId" to eventId)
}
