package com.solrivia.app.ui.live

import com.solrivia.app.data.engine.AutoMemory

/**
 * Stores an auto engine memory for a stream unless its engine was edited after arming.
 */
internal class AutoVlcMemorizer(
    private val editsWhenArmed: Int,
    private val model: LivePlayerViewModel,
    private val streamId: Int,
    private val memory: AutoMemory,
) {
    suspend fun run() {
        // Skip if the user changed the engine for this stream since the memory was armed.
        if (editsWhenArmed != model.engineEdits(streamId)) return
        model.graph.engineOverrides.rememberAuto(model.accountKey, streamId, memory)
    }
}
