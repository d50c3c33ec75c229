package com.solrivia.app.ui.live

import com.solrivia.app.data.live.LiveSource

/** Subscribes to [LiveSource.guideUpdates] and forwards every tick to the model. */
internal class ExternalGuideUpdatesWatcher(
    private val src: LiveSource,
    private val model: LivePlayerViewModel,
) {
    suspend fun run() {
        // Suspends until guideUpdates completes or the caller's coroutine is cancelled.
        src.guideUpdates.collect(ExternalGuideUpdatesCollector(model))
    }
}
