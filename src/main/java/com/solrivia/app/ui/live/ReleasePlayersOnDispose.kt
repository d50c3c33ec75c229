package com.solrivia.app.ui.live

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** Releases every cell player when the effect leaves composition. */
class ReleasePlayersOnDispose(private val players: List<ExoPlayer>) : DisposableEffectResult {
    /**
     * Each player is released exactly once here and must not be used after dispose.
     */
    override fun dispose() = players.forEach { it.release() }
}
