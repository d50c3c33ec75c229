/*
 * Holds a graph, nav controller and back-stack entry, and when invoked as a composable renders
 * LibraryScreen with kind "embylib" and the entry's parentId argument as refId.
 */
package com.solrivia.app.ui.mobile

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrivia.app.AppGraph
import com.solrivia.app.ui.library.LibraryScreen

internal class MobileNavContent24(
    private val graph: AppGraph,
    private val nav: NavHostController,
    private val entry: NavBackStackEntry,
) {
    /**
     * The operator form lets callers compose it as MobileNavContent24(graph, nav, entry)().
     */
    @Composable
    operator fun invoke() {
        // Sends parentId as refId, null when absent.
        LibraryScreen(
            graph = graph,
            nav = nav,
            kind = "embylib",
            refId = entry.arguments?.getString("parentId"),
        )
    }
}
