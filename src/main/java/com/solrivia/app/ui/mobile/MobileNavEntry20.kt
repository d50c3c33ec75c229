/*
 * Renders LibraryScreen inside SafeTop for kind "xc_vod", using the entry's accountKey argument as
 * refId.
 */
package com.solrivia.app.ui.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrivia.app.AppGraph
import com.solrivia.app.ui.library.LibraryScreen

internal class MobileNavEntry20(
    private val graph: AppGraph,
    private val nav: NavHostController,
) {
    @Composable
    fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) = SafeTop {
        // A missing accountKey gives a null refId, which is passed on unchanged, so LibraryScreen
        // must cope with the null case itself.
        LibraryScreen(
            graph = graph,
            nav = nav,
            kind = "xc_vod",
            refId = entry.arguments?.getString("accountKey"),
        )
    }
}
