/*
 * Gives the navigation host the content for an Emby library destination, which opens LibraryScreen
 * in "embylib" mode under a parent item.
 */
package com.solrivia.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrivia.app.AppGraph
import com.solrivia.app.ui.library.LibraryScreen

/**
 * The "parentId" argument is read instead of "id"; a missing value reaches LibraryScreen as null.
 */
internal fun EmbyLibraryRoute(graph: AppGraph, nav: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
    LibraryScreen(graph, nav, "embylib", entry.arguments?.getString("parentId"))
}
