/*
 * Fits the (AnimatedContentScope, NavBackStackEntry) destination shape and renders
 * MobileNavContent19 inside SafeTop, building that content object during composition and invoking
 * it straight away.
 */
package com.solrivia.app.ui.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrivia.app.AppGraph

internal class MobileNavEntry19(
    private val graph: AppGraph,
    private val nav: NavHostController,
) {
    @Composable
    fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) = SafeTop {
        MobileNavContent19(graph, nav)()
    }
}
