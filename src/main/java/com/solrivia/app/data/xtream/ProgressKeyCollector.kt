/*
 * Narrows each emitted progress map to the entry under one key, forwarding null when that key is
 * absent.
 */
package com.solrivia.app.data.xtream

import kotlinx.coroutines.flow.FlowCollector

internal class ProgressKeyCollector(
    private val collector: FlowCollector<GuideLoadProgress?>,
    private val key: String,
) : FlowCollector<Map<String, GuideLoadProgress>> {
    override suspend fun emit(value: Map<String, GuideLoadProgress>) {
        collector.emit(value[key])
    }
}
