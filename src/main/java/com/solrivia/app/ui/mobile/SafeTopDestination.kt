/*
 * Renders a route by wrapping SafeTopDestinationBody in SafeTop, passing the graph, the navigation
 * controller and the whole back stack entry.
 */
package com.solrivia.app.ui.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrivia.app.AppGraph

class SafeTopDestination(
    private val graph: AppGraph,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The entry is forwarded as it is; no argument is extracted at this level.
        SafeTop { SafeTopDestinationBody(graph, nav, entry) }
    }
}
