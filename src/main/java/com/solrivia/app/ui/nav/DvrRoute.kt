/*
 * Renders the DVR screen for a back-stack entry, passing on only the app graph and the nav
 * controller.
 */
package com.solrivia.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrivia.app.AppGraph
import com.solrivia.app.ui.recordings.DvrScreen

internal class DvrRoute(
    private val graph: AppGraph,
    private val nav: NavHostController,
) {
    /**
     * Reads no route arguments, so the screen gets only what the constructor holds.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        DvrScreen(graph, nav)
}
