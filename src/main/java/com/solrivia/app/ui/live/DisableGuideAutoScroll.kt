/*
 * Writes false to the guide auto-scroll preference, turning automatic scrolling off.
 */
package com.solrivia.app.ui.live

import com.solrivia.app.AppGraph

private suspend fun disableGuideAutoScroll(graph: AppGraph) {
    graph.prefs.setGuideAutoScroll(false)
}
