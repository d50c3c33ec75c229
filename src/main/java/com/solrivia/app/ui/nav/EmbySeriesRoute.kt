/*
 * Gives the navigation host the content for an Emby series destination, which opens SeriesScreen
 * in "emby" mode with no account key.
 */
package com.solrivia.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrivia.app.AppGraph
import com.solrivia.app.ui.details.SeriesScreen

/**
 * orEmpty turns a missing "id" argument into an empty string, so SeriesScreen gets a non-null id.
 */
internal fun EmbySeriesRoute(graph: AppGraph, nav: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
    SeriesScreen(graph, nav, "emby", null,
        entry.arguments?.getString("id").orEmpty())
}
