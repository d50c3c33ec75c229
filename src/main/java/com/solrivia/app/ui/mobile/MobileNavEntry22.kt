/*
 * Opens SeriesScreen inside SafeTop for source "xc", reading accountKey and id from the back-stack
 * entry's arguments.
 */
package com.solrivia.app.ui.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrivia.app.AppGraph
import com.solrivia.app.ui.details.SeriesScreen

internal class MobileNavEntry22(
    private val graph: AppGraph,
    private val nav: NavHostController,
) {
    @Composable
    fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) = SafeTop {
        // accountKey stays nullable and goes straight through.
        val accountKey = entry.arguments?.getString("accountKey")
        // A missing id becomes an empty string, so SeriesScreen always receives a non-null id.
        val id = entry.arguments?.getString("id") ?: ""
        SeriesScreen(graph, nav, "xc", accountKey, id)
    }
}
