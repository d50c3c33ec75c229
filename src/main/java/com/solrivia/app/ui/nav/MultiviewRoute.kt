/*
 * Renders the multiview screen for a back-stack entry, passing on the app graph, the nav
 * controller and the entry's account key.
 */
package com.solrivia.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrivia.app.AppGraph
import com.solrivia.app.ui.live.MultiviewScreen

internal class MultiviewRoute(
    private val graph: AppGraph,
    private val nav: NavHostController,
) {
    /**
     * If the arguments bundle or its "accountKey" is missing, the screen gets an empty string,
     * never null.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        MultiviewScreen(
            graph,
            nav,
            entry.arguments?.getString("accountKey").orEmpty(),
        )
}
