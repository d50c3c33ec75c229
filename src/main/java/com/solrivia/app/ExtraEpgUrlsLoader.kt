package com.solrivia.app

import kotlinx.coroutines.flow.first

/** Every extra-EPG URL referenced by the store's current data. */
internal class ExtraEpgUrlsLoader(private val graph: AppGraph) : suspend () -> Collection<String> {
    /**
     * Takes one snapshot of the data flow, suspending until it first emits.
     */
    override suspend fun invoke() = graph.extraEpgStore.referencedUrls(graph.extraEpgStore.data().first())

}
