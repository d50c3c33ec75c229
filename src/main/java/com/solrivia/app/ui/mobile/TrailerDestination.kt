/*
 * Renders the trailer route by handing the entry's "videoId" argument and the navigation
 * controller to TrailerScreen, without any app graph.
 */
package com.solrivia.app.ui.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrivia.app.ui.details.TrailerScreen

class TrailerDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing or null "videoId" falls back to an empty string instead of failing.
        TrailerScreen(videoId = entry.arguments?.getString("videoId") ?: "", nav = nav)
    }
}
