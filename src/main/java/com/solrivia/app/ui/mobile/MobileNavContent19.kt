package com.solrivia.app.ui.mobile

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.solrivia.app.AppGraph
import com.solrivia.app.ui.recordings.DvrScreen

/**
 * The "dvr" destination's content: the scheduled-recordings screen, which takes no route
 * arguments.
 */
internal class MobileNavContent19(
    private val graph: AppGraph,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke() {
        DvrScreen(graph, nav)
    }
}
