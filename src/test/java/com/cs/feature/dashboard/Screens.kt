/*
 * Test helpers that reach Compose content inside a View tree through its semantics owner, for
 * clicking a node by its text and for listing every text shown.
 */
package com.cs.feature.dashboard

import android.view.View
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.allViews

/** Working the area's Compose screens, for the area's tests. */
internal object Screens {

    /** Taps the Compose node that shows [text]. */
    fun clickCompose(root: View, text: String) {
        // first throws if no Compose root lies under root.
        val owner = root.allViews.filterIsInstance<ViewRootForTest>().first().semanticsOwner
        // Depth-first search of the merged tree, parent before children; the first node that has a
        // click action and a text equal to text wins.
        fun find(node: SemanticsNode): SemanticsNode? =
            node.takeIf { SemanticsActions.OnClick in it.config && it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == text } == true }
                ?: node.children.firstNotNullOfOrNull(::find)
        checkNotNull(find(owner.rootSemanticsNode)) { "no node shows \"$text\"" }.config[SemanticsActions.OnClick].action!!.invoke()
    }

    fun composeTexts(root: View): List<String> {
        val owner = root.allViews.filterIsInstance<ViewRootForTest>().firstOrNull()?.semanticsOwner ?: return emptyList()
        fun all(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::all)
        // The unmerged tree keeps each text on its own node instead of merging it into a parent,
        // so every text is listed once.
        return all(owner.unmergedRootSemanticsNode)
    }
}
