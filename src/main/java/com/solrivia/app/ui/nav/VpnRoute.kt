/*
 * Connects the VPN destination to VpnScreen with the app graph and navigation controller.
 */
package com.solrivia.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrivia.app.AppGraph
import com.solrivia.app.ui.settings.VpnScreen

/**
 * The back-stack entry is ignored, so VpnScreen gets no route arguments.
 */
internal fun VpnRoute(graph: AppGraph, nav: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    VpnScreen(graph, nav)
}
