/*
 * Renders PortalAddScreen inside SafeTop when invoked as a navigation destination, passing along
 * the graph and controller given at construction.
 */
package com.solrivia.app.ui.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solrivia.app.AppGraph
import com.solrivia.app.ui.setup.PortalAddScreen

internal class PortalAddRoute(private val graph: AppGraph, private val nav: NavHostController) {
    /**
     * Neither scope nor entry is read here.
     */
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        SafeTop { PortalAddScreen(graph, nav) }
    }
}
