package com.solrivia.app.ui.live

import com.solrivia.app.data.recordings.RecordingConfig
import kotlinx.coroutines.flow.FlowCollector

/** Forwards the DVR master toggle and post-padding minutes to the model. */
internal class RecordingConfigCollector(
    private val model: LivePlayerViewModel,
) : FlowCollector<RecordingConfig> {
    override suspend fun emit(value: RecordingConfig) {
        // Enabled is applied first; between the two calls padding still holds its previous value.
        model.dvrEnabled = value.enabled
        model.postPadMin = value.postPadMin
    }
}
