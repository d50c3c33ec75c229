/*
 * Calls VpnScreen with the app graph and navigation controller; invoke takes no scope or back
 * stack entry.
 */
package com.solrivia.app.ui.mobile

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.solrivia.app.AppGraph
import com.solrivia.app.ui.settings.VpnScreen

class VpnScreenContent(
    private val graph: AppGraph,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke() {
        VpnScreen(graph, nav)
    }
}
