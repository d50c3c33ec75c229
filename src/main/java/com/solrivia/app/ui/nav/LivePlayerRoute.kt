package com.solrivia.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrivia.app.AppGraph
import com.solrivia.app.data.xtream.EpgProgram
import com.solrivia.app.ui.live.LivePlayerScreen

internal class LivePlayerRoute(
    private val graph: AppGraph,
    private val nav: NavHostController,
) {
    /**
     * Missing arguments fall back to an empty account key, stream 0 and back false. A missing cat
     * stays null.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) = LivePlayerScreen(
        graph,
        nav,
        entry.arguments?.getString("accountKey").orEmpty(),
        entry.arguments?.getInt("stream") ?: 0,
        entry.arguments?.getString("cat"),
        // Null unless this is a catch-up playback.
        entry.arguments.catchupArg(),
        entry.arguments?.getBoolean("back") ?: false,
    )
}
