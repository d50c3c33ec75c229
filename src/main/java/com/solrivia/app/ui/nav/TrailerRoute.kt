/*
 * Opens TrailerScreen for the "videoId" route argument; unlike the other routes it takes no app
 * graph.
 */
package com.solrivia.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrivia.app.ui.details.TrailerScreen

/**
 * orEmpty turns a missing "videoId" argument into an empty string before it reaches TrailerScreen.
 */
internal fun TrailerRoute(nav: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
    TrailerScreen(entry.arguments?.getString("videoId").orEmpty(), nav)
}
