/*
 * Exposes one key's progress from a flow of progress maps; each collect starts its own upstream
 * collection, emitting null while the key is absent.
 */
package com.solrivia.app.data.xtream

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class ProgressKeyFlow(
    private val upstream: Flow<Map<String, GuideLoadProgress>>,
    private val key: String,
) : Flow<GuideLoadProgress?> {
    override suspend fun collect(collector: FlowCollector<GuideLoadProgress?>) {
        upstream.collect(ProgressKeyCollector(collector, key))
    }
}
