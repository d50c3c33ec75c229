package com.solrivia.app.ui.live

import com.solrivia.app.data.live.LiveSource
import kotlinx.coroutines.flow.catch

/** Subscribes to [LiveSource.guideLoadProgress] and relays the ticks to the VM. A failure in the
 *  flow is turned into a single `null` emission. */
internal class GuideLoadWatcher(
    private val src: LiveSource,
    private val model: LivePlayerViewModel,
) {
    private val recovery = GuideLoadRecovery()

    suspend fun run() {
        // catch sees only upstream errors; after its null the flow ends, so run returns without
        // resubscribing.
        src.guideLoadProgress
            .catch { recovery.recover(this, it) }
            .collect(GuideLoadCollector(model))
    }
}
