package com.solrivia.app.ui.live

import com.solrivia.app.data.live.LiveSource

/** Subscribes to [LiveSource.guideIngestUpdates]; separate from [ExternalGuideUpdatesWatcher]
 *  so the two channels stay apart. */
internal class GuideIngestWatcher(
    private val src: LiveSource,
    private val model: LivePlayerViewModel,
) {
    suspend fun run() {
        // Without a catch, a guideIngestUpdates failure propagates out of run.
        src.guideIngestUpdates.collect(GuideIngestCollector(model))
    }
}
