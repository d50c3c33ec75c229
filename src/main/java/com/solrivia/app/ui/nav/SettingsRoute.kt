/*
 * Connects the settings destination to SettingsScreen with the app graph and navigation
 * controller.
 */
package com.solrivia.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrivia.app.AppGraph
import com.solrivia.app.ui.settings.SettingsScreen

/**
 * Because the back-stack entry is never read, no route argument is passed on.
 */
internal fun SettingsRoute(graph: AppGraph, nav: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    SettingsScreen(graph, nav)
}
