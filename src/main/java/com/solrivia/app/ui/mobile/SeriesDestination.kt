/*
 * Renders the series route inside SafeTop by calling SeriesScreen with the string "emby", a null,
 * and the entry's "id" argument.
 */
package com.solrivia.app.ui.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrivia.app.AppGraph
import com.solrivia.app.ui.details.SeriesScreen

class SeriesDestination(
    private val graph: AppGraph,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        SafeTop {
            // A missing "id" argument becomes an empty string, so SeriesScreen always receives a
            // non-null id; an entry without arguments passes "".
            SeriesScreen(graph, nav, "emby", null, entry.arguments?.getString("id") ?: "")
        }
    }
}
