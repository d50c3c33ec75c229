/*
 * Gives the navigation host the content for a library destination whose mode comes from the "kind"
 * route argument.
 */
package com.solrivia.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrivia.app.AppGraph
import com.solrivia.app.ui.library.LibraryScreen

/**
 * With no "kind" argument the screen opens in "emby_movies" mode, and unlike the Emby library
 * routes no parent id is passed.
 */
internal fun LibraryKindRoute(graph: AppGraph, nav: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
    LibraryScreen(graph, nav, entry.arguments?.getString("kind") ?: "emby_movies")
}
