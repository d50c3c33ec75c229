package com.solrivia.app.ui.live

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/** Removes each cell's listener from its player, cell by cell; a null slot
 *  means that cell has no listener registered and is skipped. */
class RemoveCellListenersOnDispose(
    private val players: List<ExoPlayer>,
    private val cellListeners: Array<Player.Listener?>,
) : DisposableEffectResult {
    override fun dispose() {
        // cellListeners is indexed by player position, so it must be at least as long as players
        // or this throws.
        players.forEachIndexed { i, player ->
            cellListeners[i]?.let(player::removeListener)
        }
    }
}
