/*
 * Renders SettingsScreen as a navigation destination, passing the stored graph and controller plus
 * a fixed false third argument.
 */
package com.solrivia.app.ui.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solrivia.app.AppGraph
import com.solrivia.app.ui.settings.SettingsScreen

internal class SettingsRoute(private val graph: AppGraph, private val nav: NavHostController) {
    /**
     * Neither scope nor entry is read, so no back-stack arguments reach the screen.
     */
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Settings is shown without the SafeTop wrapper.
        SettingsScreen(graph, nav, false)
    }
}
