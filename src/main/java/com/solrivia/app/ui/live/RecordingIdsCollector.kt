/*
 * Keeps the model's set of recording stream ids in step with active recordings for its account.
 */
package com.solrivia.app.ui.live

import com.solrivia.app.data.recordings.RecordingManager

import kotlinx.coroutines.flow.FlowCollector

class RecordingIdsCollector(
    private val model: LivePlayerViewModel,
) : FlowCollector<List<RecordingManager.Active>> {
    override suspend fun emit(value: List<RecordingManager.Active>) {
        // Each emission replaces the set; duplicates collapse.
        model.recordingIds =
            value.filter { it.request.accountKey == model.accountKey }
                .map { it.request.channel.streamId }.toSet()
    }
}
