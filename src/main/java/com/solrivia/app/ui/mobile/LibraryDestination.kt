package com.solrivia.app.ui.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrivia.app.AppGraph
import com.solrivia.app.ui.library.LibraryScreen

class LibraryDestination(
    private val graph: AppGraph,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        SafeTop {
            // libraryId stays null when the entry has no "id" argument. The kind is fixed to
            // "embycollection" for this route.
            LibraryScreen(
                graph, nav,
                kind = "embycollection",
                refId = entry.arguments?.getString("id"),
            )
        }
    }
}
