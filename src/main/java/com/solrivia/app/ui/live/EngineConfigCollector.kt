package com.solrivia.app.ui.live

import com.solrivia.app.data.engine.EngineConfig
import kotlinx.coroutines.flow.FlowCollector

/** Collector for [LivePlayerViewModel]'s engine-settings flow — mirrors engine settings to UI state unless a local write is pending. */
internal class EngineConfigCollector(
    private val viewModel: LivePlayerViewModel,
) : FlowCollector<EngineConfig> {
    override suspend fun emit(value: EngineConfig) {
        // A pending local write is newer than the stored config, so it is not mirrored over.
        if (viewModel.pendingWrites == 0) viewModel.mirror(value)
        // Signal that the engine config has been loaded at least once.
        if (!viewModel.engineConfigLoaded.isCompleted) viewModel.engineConfigLoaded.complete(Unit)
    }
}
