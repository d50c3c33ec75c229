/*
 * Suspend function that maps a string argument to the LiveSource from AppGraph.liveSourceFor.
 */
package com.solrivia.app

import com.solrivia.app.data.live.LiveSource

class RecorderLiveSourceFunction(private val graph: AppGraph) : suspend (String) -> LiveSource {
    override suspend fun invoke(p1: String): LiveSource = graph.liveSourceFor(p1)
}
