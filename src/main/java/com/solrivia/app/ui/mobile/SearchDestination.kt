/*
 * Renders the search route by placing SearchScreen inside SafeTop with the app graph and
 * navigation controller.
 */
package com.solrivia.app.ui.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrivia.app.AppGraph
import com.solrivia.app.ui.search.SearchScreen

class SearchDestination(
    private val graph: AppGraph,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // SafeTop is called with false here, while the other wrapped destinations rely on its
        // default; no entry argument is read.
        SafeTop(false) { SearchScreen(graph, nav) }
    }
}
