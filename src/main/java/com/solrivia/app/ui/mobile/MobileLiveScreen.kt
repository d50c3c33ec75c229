package com.solrivia.app.ui.mobile

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.solrivia.app.AppGraph
import com.solrivia.app.ui.common.LoadingBox
import com.solrivia.app.ui.live.LivePlayerScreen

/**
 * The phone's Live tab: the live player of the first saved live account (an Xtream panel, else a
 * Cloud TV service), the same screen a "Live TV" chip opens for that account. Without either it
 * says how to add one.
 */
@Composable
internal fun MobileLiveScreen(graph: AppGraph, nav: NavHostController) {
    // Null while the accounts are read; "" when there is none.
    val accountKey by produceState<String?>(null, graph) {
        value = graph.accounts.currentXtreamAccounts().firstOrNull()?.key
            ?: graph.accounts.currentCloudTvAccounts().firstOrNull()?.key
            ?: ""
    }
    when (val key = accountKey) {
        null -> LoadingBox()
        "" -> SafeTop {
            Text(
                "No live TV service yet. Add one in Settings.",
                modifier = Modifier.padding(16.dp),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        else -> LivePlayerScreen(graph, nav, key, 0, null, null, false)
    }
}
