/*
 * Writes true to the guide auto-scroll preference, turning automatic scrolling on.
 */
package com.solrivia.app.ui.live

import com.solrivia.app.AppGraph

private suspend fun enableGuideAutoScroll(graph: AppGraph) {
    graph.prefs.setGuideAutoScroll(true)
}
