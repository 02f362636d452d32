package com.galsalix.pmbc

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.core.view.allViews
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cs.api.tag.TagContext
import com.galsalix.pmbc.ui.home.HomeFragment
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Launching the app, waiting on it and acting on what it shows, for the tests of every screen. */
object AppTest {

    /** Signs [accountId] in as the app keeps a session (with [token]), before the app starts. */
    fun signIn(accountId: Int, token: String = "test-token") {
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("session", Context.MODE_PRIVATE)
            .edit().putString("token", token).putInt("accountId", accountId).commit()
    }

    fun launch(intent: Intent? = null): ActivityScenario<MainActivity> =
        if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)

    /** Starts the app signed in as [accountId] and waits until it has gone on from the home screen. */
    fun launchSignedIn(accountId: Int = 1, token: String = "test-token"): ActivityScenario<MainActivity> {
        signIn(accountId, token)
        return launch().also { app -> waitUntil { app.currentFragment().let { it != null && it !is HomeFragment } } }
    }

    /** Runs the main loop, its clock included, until [condition] holds (backend replies come on their own). */
    fun waitUntil(timeoutMs: Long = 60_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMs ms" }
            Thread.sleep(10)
        }
    }

    fun ActivityScenario<MainActivity>.nav(): NavController {
        var controller: NavController? = null
        onActivity { controller = it.findNavController(R.id.nav_host) }
        return controller!!
    }

    fun ActivityScenario<MainActivity>.navigate(@IdRes graph: Int, args: Bundle? = null) =
        onActivity { it.findNavController(R.id.nav_host).navigate(graph, args) }

    /** The destination shown, and the graph it belongs to. */
    fun ActivityScenario<MainActivity>.destination(): Int? = nav().currentDestination?.id

    fun ActivityScenario<MainActivity>.graph(): Int? = nav().currentDestination?.parent?.id

    /** The fragment that app_graph shows now. */
    fun ActivityScenario<MainActivity>.currentFragment(): Fragment? {
        var fragment: Fragment? = null
        onActivity {
            val host = it.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment
            fragment = host.childFragmentManager.primaryNavigationFragment
        }
        return fragment
    }

    /** Waits for a fragment of [type] (a screen or a page of one) showing [text], and gives it. */
    fun <F : Fragment> ActivityScenario<MainActivity>.await(type: Class<F>, text: String? = null): F {
        var found: F? = null
        waitUntil {
            onActivity { a ->
                val host = a.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment
                val all = generateSequence(host.childFragmentManager.fragments) { l -> l.flatMap { it.childFragmentManager.fragments }.ifEmpty { null } }
                found = all.flatten().filterIsInstance(type).lastOrNull { f -> text == null || f.view?.textView(text) != null }
            }
            found != null
        }
        return found!!
    }

    /** The root of the dialog on top, else of the activity. */
    private fun MainActivity.root(): View =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: window.decorView

    fun View.textView(text: String): TextView? =
        allViews.filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.toString() == text }

    fun ActivityScenario<MainActivity>.shows(text: String): Boolean {
        var shown = false
        onActivity { shown = it.root().textView(text) != null }
        return shown
    }

    /** Waits for [text] to show, then taps it, or the nearest view holding it that takes taps. */
    fun ActivityScenario<MainActivity>.tap(text: String) {
        waitUntil { shows(text) }
        onActivity { a ->
            generateSequence<View>(a.root().textView(text)) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        }
    }

    /** The view [id] in the dialog on top, else in the activity, or null while there is none. */
    fun <T : View> ActivityScenario<MainActivity>.viewOrNull(@IdRes id: Int): T? {
        var view: T? = null
        onActivity { view = it.root().findViewById(id) ?: it.findViewById(id) }
        return view
    }

    fun <T : View> ActivityScenario<MainActivity>.view(@IdRes id: Int): T = checkNotNull(viewOrNull(id)) { "no view ${id.toString(16)}" }

    fun ActivityScenario<MainActivity>.tap(@IdRes id: Int) = onActivity { view<View>(id).performClick() }

    fun ActivityScenario<MainActivity>.type(@IdRes id: Int, text: String) = onActivity { view<TextView>(id).text = text }

    fun ActivityScenario<MainActivity>.text(@IdRes id: Int): String = view<TextView>(id).text.toString()

    fun ActivityScenario<MainActivity>.texts(@IdRes vararg ids: Int): List<String> = ids.map { text(it) }

    fun ActivityScenario<MainActivity>.isShown(@IdRes id: Int): Boolean = view<View>(id).isShown

    /** The next activity the app started (an intent to another app), or null while there is none. */
    fun ActivityScenario<MainActivity>.startedActivity(): Intent? {
        var intent: Intent? = null
        onActivity { intent = shadowOf(it).nextStartedActivity }
        return intent
    }

    /** Answers the add-tags screen with [tags] for [context] and goes back. */
    fun ActivityScenario<MainActivity>.pickTags(context: TagContext, tags: List<Int>) {
        waitUntil { graph() == R.id.add_tags_graph }
        onActivity {
            (it.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment).childFragmentManager
                .setFragmentResult("AddTagsResult", bundleOf("AddTagsResult_TagsContext" to context, "AddTagsResult_Tags" to ArrayList(tags)))
            nav().popBackStack()
        }
    }

    /** Taps the toolbar's navigation (back) button. */
    fun Toolbar.clickNavigation() =
        ArrayList<View>().also { findViewsWithText(it, navigationContentDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
            .single().performClick()
}
