/*
 * Renders the library screen with the fixed kind "xc_vod" for a back-stack entry, passing on the
 * app graph, the nav controller and the entry's account key.
 */
package com.solrivia.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrivia.app.AppGraph
import com.solrivia.app.ui.library.LibraryScreen

internal class LibraryVodRoute(
    private val graph: AppGraph,
    private val nav: NavHostController,
) {
    /**
     * refId is null when the arguments bundle or its "accountKey" is missing, because no
     * empty-string default is applied here.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) = LibraryScreen(
        graph,
        nav,
        kind = "xc_vod",
        refId = entry.arguments?.getString("accountKey"),
    )
}
