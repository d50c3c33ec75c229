/*
 * Connects the portal-adding destination to PortalAddScreen with the app graph and navigation
 * controller.
 */
package com.solrivia.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrivia.app.AppGraph
import com.solrivia.app.ui.setup.PortalAddScreen

/**
 * The back-stack entry goes unused, so this destination forwards no arguments.
 */
internal fun PortalAddRoute(graph: AppGraph, nav: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    PortalAddScreen(graph, nav)
}
