package com.cs.feature.login

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.NavGraph
import androidx.navigation.NavGraphNavigator
import androidx.navigation.findNavController
import androidx.navigation.fragment.FragmentNavigator
import androidx.test.core.app.ActivityScenario
import com.galsalix.pmbc.MainActivity
import com.galsalix.pmbc.R

/** Acting on the app's screens in the tests of the sign-in and sign-up screens. */
object Screens {

    fun ActivityScenario<MainActivity>.nav(): NavController {
        var controller: NavController? = null
        onActivity { controller = it.findNavController(R.id.nav_host) }
        return controller!!
    }

    /** The graph of the screen shown. */
    fun ActivityScenario<MainActivity>.graph(): Int? = nav().currentDestination?.parent?.id

    /** A plain screen as graph [graphId] of app_graph, where the area that owns it has not put it there yet. */
    fun ActivityScenario<MainActivity>.stubGraph(graphId: Int) = onActivity {
        val nav = it.findNavController(R.id.nav_host)
        if (nav.graph.findNode(graphId) != null) return@onActivity
        val screen = nav.navigatorProvider.getNavigator(FragmentNavigator::class.java).createDestination()
            .apply { id = View.generateViewId(); setClassName(Fragment::class.java.name) }
        nav.graph.addDestination(NavGraph(nav.navigatorProvider.getNavigator(NavGraphNavigator::class.java)).apply {
            id = graphId
            addDestination(screen)
            setStartDestination(screen.id)
        })
    }

    fun ActivityScenario<MainActivity>.click(id: Int) = onActivity { it.findViewById<View>(id).performClick() }

    fun ActivityScenario<MainActivity>.type(id: Int, text: String) = onActivity { it.findViewById<TextView>(id).text = text }

    fun ActivityScenario<MainActivity>.text(id: Int): String? {
        var text: String? = null
        onActivity { text = it.findViewById<TextView>(id)?.text?.toString() }
        return text
    }

    fun ActivityScenario<MainActivity>.isShown(id: Int): Boolean {
        var shown = false
        onActivity { shown = it.findViewById<View>(id)?.isShown == true }
        return shown
    }
}
