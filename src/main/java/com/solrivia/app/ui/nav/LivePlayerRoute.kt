package com.solrivia.app.ui.nav

import android.os.Bundle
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

/**
 * The catch-up programme carried by a live route's `cs`/`ce`/`ct` arguments (start, end, title),
 * or null when the route plays live: no start, or no end after it.
 */
internal fun Bundle?.catchupArg(): EpgProgram? {
    val start = this?.getLong("cs") ?: 0L
    val end = this?.getLong("ce") ?: 0L
    if (start <= 0L || end <= start) return null
    return EpgProgram(title = this?.getString("ct").orEmpty(), description = "", startMs = start, stopMs = end)
}
