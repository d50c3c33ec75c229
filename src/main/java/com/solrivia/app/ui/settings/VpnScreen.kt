/*
 * Hosts VpnPage as a full screen on the theme background with a 32dp inset. VpnPage emits its rows
 * directly into this column, so the column supplies the scrolling. Back pops the navigation stack.
 */
package com.solrivia.app.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.solrivia.app.AppGraph

/** The `vpn` route (from Setup): the VPN page on its own screen; Back returns. */
@Composable
fun VpnScreen(graph: AppGraph, nav: NavController) {
    BackHandler { nav.popBackStack() }
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(32.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        VpnPage(graph)
    }
}
