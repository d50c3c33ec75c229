/*
 * Renders the setup screen for a navigation back-stack entry, passing along the graph, the
 * controller and the entry's tab argument.
 */
package com.solrivia.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrivia.app.AppGraph
import com.solrivia.app.ui.setup.SetupScreen

internal class TvNavEntryContent(
    private val graph: AppGraph,
    private val nav: NavHostController
) {
    @Composable
    fun Content(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // -1 is used only when the entry has no arguments bundle; a bundle without the "tab" key
        // gives getInt's default of 0.
        val tab = entry.arguments?.getInt("tab") ?: -1
        SetupScreen(graph, nav, tab)
    }
}
