/*
 * Collects each emitted list of Xtream accounts and replaces the panel bypass host set with the
 * lowercased hosts of their base URLs.
 */
package com.solrivia.app

import com.solrivia.app.data.accounts.XtreamAccount

import java.net.URI

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class PanelHostsCollector(
    private val graph: AppGraph,
    private val scope: CoroutineScope,
) : FlowCollector<List<XtreamAccount>> {
    override suspend fun emit(value: List<XtreamAccount>) {
        val bypass = graph.panelIpBypass
        // Bases that fail to parse or have no host are dropped, and the whole set is replaced
        // rather than merged.
        bypass.panelHosts = value.mapNotNull { runCatching { URI(it.base).host?.lowercase() }.getOrNull() }.toSet()
    }
}
