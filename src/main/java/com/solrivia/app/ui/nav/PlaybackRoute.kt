/*
 * Connects the playback destination to PlaybackScreen with just the app graph and navigation
 * controller.
 */
package com.solrivia.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrivia.app.AppGraph
import com.solrivia.app.playback.PlaybackScreen

/**
 * The lambda ignores its back-stack entry, so no route arguments are forwarded.
 */
internal fun PlaybackRoute(graph: AppGraph, nav: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    PlaybackScreen(graph, nav)
}
