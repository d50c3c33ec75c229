/*
 * Renders MobileLiveScreen for a destination with the (AnimatedContentScope, NavBackStackEntry)
 * signature, passing only graph and nav; it reads no arguments and, unlike the sibling entries,
 * skips SafeTop.
 */
package com.solrivia.app.ui.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrivia.app.AppGraph

internal class MobileNavEntry2(
    private val graph: AppGraph,
    private val nav: NavHostController,
) {
    @Composable
    fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) = MobileLiveScreen(graph, nav)
}
