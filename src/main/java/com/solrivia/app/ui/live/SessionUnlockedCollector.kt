package com.solrivia.app.ui.live

import kotlinx.coroutines.flow.FlowCollector

/** Collector for [LivePlayerViewModel]'s `sessionUnlocked` flow — records the state and stops playback if the playing channel is now blocked. */
internal class SessionUnlockedCollector(
    private val viewModel: LivePlayerViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel.sessionUnlocked = value
        // Stored first so stopPlayingIfBlocked runs with the new unlock state.
        viewModel.stopPlayingIfBlocked()
    }
}
