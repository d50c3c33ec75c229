/*
 * Renders the movie details route by placing MovieDetailsScreen inside SafeTop and passing it the
 * app graph and navigation controller.
 */
package com.solrivia.app.ui.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrivia.app.AppGraph
import com.solrivia.app.ui.details.MovieDetailsScreen

class MovieDetailsDestination(
    private val graph: AppGraph,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // No argument is read from the back stack entry, so the screen receives only graph and
        // nav.
        SafeTop { MovieDetailsScreen(graph, nav) }
    }
}
