/*
 * Copies every guide-load progress value from the collected flow into the view model's guideLoad
 * state.
 */
package com.solrivia.app.ui.live

import com.solrivia.app.data.xtream.GuideLoadProgress
import kotlinx.coroutines.flow.FlowCollector

/** Forwards guide-load progress into [LivePlayerViewModel.setGuideLoad]. */
internal class GuideLoadCollector(
    private val model: LivePlayerViewModel,
) : FlowCollector<GuideLoadProgress?> {
    override suspend fun emit(value: GuideLoadProgress?) {
        // Null, which is also emitted when the flow fails, clears the progress.
        model.guideLoad = value
    }
}
