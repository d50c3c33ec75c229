/*
 * Renders the playback route by calling PlaybackScreen directly with the app graph and navigation
 * controller.
 */
package com.solrivia.app.ui.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrivia.app.AppGraph
import com.solrivia.app.playback.PlaybackScreen

class PlaybackDestination(
    private val graph: AppGraph,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Unlike the SafeTop-wrapped destinations, no wrapper is applied here, and no entry
        // argument is read.
        PlaybackScreen(graph = graph, nav = nav)
    }
}
