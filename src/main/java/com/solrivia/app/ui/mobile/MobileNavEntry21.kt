/*
 * Renders LibraryScreen inside SafeTop for kind "xc_series", the series counterpart of
 * MobileNavEntry20, and keys it by the entry's accountKey argument.
 */
package com.solrivia.app.ui.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrivia.app.AppGraph
import com.solrivia.app.ui.library.LibraryScreen

internal class MobileNavEntry21(
    private val graph: AppGraph,
    private val nav: NavHostController,
) {
    @Composable
    fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) = SafeTop {
        // A missing accountKey yields a null refId that is passed on as is, not defaulted the way
        // MobileNavEntry22 defaults id.
        LibraryScreen(
            graph = graph,
            nav = nav,
            kind = "xc_series",
            refId = entry.arguments?.getString("accountKey"),
        )
    }
}
