package com.solrivia.app.ui.mobile

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrivia.app.AppGraph
import com.solrivia.app.ui.live.LivePlayerScreen
import com.solrivia.app.ui.nav.catchupArg

/**
 * The phone's "live/{accountKey}?stream=…" destination: the same live player as on TV, fed from
 * the entry's arguments. Missing ones fall back to an empty account key, stream 0, no category,
 * live (not catch-up) and back false.
 */
@Composable
internal fun SafeTopDestinationBody(graph: AppGraph, nav: NavHostController, entry: NavBackStackEntry) {
    LivePlayerScreen(
        graph,
        nav,
        entry.arguments?.getString("accountKey").orEmpty(),
        entry.arguments?.getInt("stream") ?: 0,
        entry.arguments?.getString("cat"),
        entry.arguments.catchupArg(),
        entry.arguments?.getBoolean("back") ?: false,
    )
}
