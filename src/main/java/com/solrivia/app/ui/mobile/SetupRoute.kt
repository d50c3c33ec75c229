package com.solrivia.app.ui.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solrivia.app.AppGraph
import com.solrivia.app.ui.setup.SetupScreen

internal class SetupRoute(private val graph: AppGraph, private val nav: NavHostController) {
    /**
     * Bundle.getInt gives 0 for a missing "tab" key, so -1 appears only when arguments is null.
     */
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The tab argument falls back to -1 when the entry carries no arguments.
        SafeTop { SetupScreen(graph, nav, entry.arguments?.getInt("tab") ?: -1) }
    }
}
