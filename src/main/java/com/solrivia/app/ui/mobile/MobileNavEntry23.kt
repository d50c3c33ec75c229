/*
 * Renders LibraryScreen inside SafeTop, with its kind taken from the entry's kind argument.
 */
package com.solrivia.app.ui.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrivia.app.AppGraph
import com.solrivia.app.ui.library.LibraryScreen

internal class MobileNavEntry23(
    private val graph: AppGraph,
    private val nav: NavHostController,
) {
    @Composable
    fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) = SafeTop {
        // With no kind argument the kind falls back to "emby_movies", so a route without that
        // argument still opens a library.
        val kind = entry.arguments?.getString("kind") ?: "emby_movies"
        // refId is omitted here, so LibraryScreen uses its default value.
        LibraryScreen(graph, nav, kind)
    }
}
