/*
 * Resolves the live source for a key via the graph.
 */
package com.solrivia.app.ui.settings

import com.solrivia.app.AppGraph
import com.solrivia.app.data.live.LiveSource

internal suspend fun loadLiveSource(graph: AppGraph, key: String): LiveSource = graph.liveSourceFor(key)
