/*
 * Gives the navigation host the content for a series destination in "xc" mode, tied to an account
 * key and series id.
 */
package com.solrivia.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrivia.app.AppGraph
import com.solrivia.app.ui.details.SeriesScreen

/**
 * A missing "accountKey" reaches SeriesScreen as null, while a missing "id" becomes an empty
 * string.
 */
internal fun SeriesXcRoute(graph: AppGraph, nav: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
    SeriesScreen(graph, nav, "xc", entry.arguments?.getString("accountKey"),
        entry.arguments?.getString("id").orEmpty())
}
