/*
 * Connects the movie details destination to MovieDetailsScreen, passing only the app graph and
 * navigation controller.
 */
package com.solrivia.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrivia.app.AppGraph
import com.solrivia.app.ui.details.MovieDetailsScreen

/**
 * The back-stack entry is not read here, so no route argument is forwarded to the screen.
 */
internal fun MovieDetailsRoute(graph: AppGraph, nav: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    MovieDetailsScreen(graph, nav)
}
