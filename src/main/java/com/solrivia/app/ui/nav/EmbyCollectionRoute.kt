/*
 * Gives the navigation host the content for the Emby collection destination, which opens
 * LibraryScreen in "embycollection" mode scoped to one collection.
 */
package com.solrivia.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrivia.app.AppGraph
import com.solrivia.app.ui.library.LibraryScreen

/**
 * The collection comes from the "id" argument; if it is absent, LibraryScreen receives null rather
 * than an empty string.
 */
internal fun EmbyCollectionRoute(graph: AppGraph, nav: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
    LibraryScreen(graph, nav, "embycollection", entry.arguments?.getString("id"))
}
