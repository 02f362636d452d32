package com.cs.feature.dashboard

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.allViews
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ActivityScenario
import com.galsalix.pmbc.AppTest
import com.galsalix.pmbc.AppTest.currentFragment
import com.galsalix.pmbc.MainActivity
import com.galsalix.pmbc.R

/** Reaching and working the area's screens the way a user does, for the area's tests. */
internal object Screens {

    /** Starts signed in as account 1 and, once the dashboard shows, opens [graph] with [args]. */
    fun open(graph: Int? = null, args: Bundle? = null): ActivityScenario<MainActivity> {
        AppTest.signIn(1)
        val app = AppTest.launch()
        AppTest.waitUntil { app.currentFragment()?.view?.let { text(it, "Log out") } != null }
        if (graph != null) app.onActivity { it.findNavController(R.id.nav_host).navigate(graph, args) }
        return app
    }

    /** Waits for the fragment of [type] to show a view whose text is [text], and gives the fragment. */
    fun <F : Fragment> ActivityScenario<MainActivity>.await(type: Class<F>, text: String? = null): F {
        var found: F? = null
        AppTest.waitUntil {
            found = fragments().filterIsInstance(type).lastOrNull()?.takeIf { f -> text == null || f.view?.let { text(it, text) } != null }
            found != null
        }
        return found!!
    }

    fun ActivityScenario<MainActivity>.fragments(): List<Fragment> {
        var list = emptyList<Fragment>()
        onActivity { list = (it.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment).childFragmentManager.fragments }
        return list + list.flatMap { it.childFragmentManager.fragments }
    }

    fun ActivityScenario<MainActivity>.destination(): Int? {
        var id: Int? = null
        onActivity { id = it.findNavController(R.id.nav_host).currentDestination?.id }
        return id
    }

    fun text(root: View, text: String): TextView? =
        root.allViews.filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.toString() == text }

    /** Taps the shown view with [text], or the nearest clickable view holding it. */
    fun click(root: View, text: String) {
        var view: View = checkNotNull(text(root, text)) { "no view shows \"$text\"" }
        while (!view.hasOnClickListeners()) view = checkNotNull(view.parent as? View) { "nothing takes a tap on \"$text\"" }
        view.performClick()
    }

    fun Fragment.click(text: String) = click(requireView(), text)

    /** Taps the Compose node that shows [text]. */
    fun clickCompose(root: View, text: String) {
        val owner = root.allViews.filterIsInstance<ViewRootForTest>().first().semanticsOwner
        fun find(node: SemanticsNode): SemanticsNode? =
            node.takeIf { SemanticsActions.OnClick in it.config && it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == text } == true }
                ?: node.children.firstNotNullOfOrNull(::find)
        checkNotNull(find(owner.rootSemanticsNode)) { "no node shows \"$text\"" }.config[SemanticsActions.OnClick].action!!.invoke()
    }

    fun composeTexts(root: View): List<String> {
        val owner = root.allViews.filterIsInstance<ViewRootForTest>().firstOrNull()?.semanticsOwner ?: return emptyList()
        fun all(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::all)
        return all(owner.unmergedRootSemanticsNode)
    }
}
