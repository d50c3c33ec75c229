package com.solrivia.app.ui.live

import com.solrivia.app.data.xtream.GuideLoadProgress
import kotlinx.coroutines.flow.FlowCollector

/** Fallback for [GuideLoadWatcher]'s `catch`: emit `null` instead of the failed progress. */
internal class GuideLoadRecovery {
    /**
     * The exception is dropped; only a null progress reaches the collector.
     */
    suspend fun recover(collector: FlowCollector<GuideLoadProgress?>, e: Throwable) =
        collector.emit(null)
}
