/*
 * Renders SetupScreen inside SafeTop with only the graph and controller, unlike SetupRoute, which
 * also passes a tab index taken from the entry.
 */
package com.solrivia.app.ui.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solrivia.app.AppGraph
import com.solrivia.app.ui.setup.SetupScreen

internal class SafeTopRoute30(private val graph: AppGraph, private val nav: NavHostController) {
    /**
     * Entry arguments are ignored here.
     */
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        SafeTop { SetupScreen(graph, nav) }
    }
}
