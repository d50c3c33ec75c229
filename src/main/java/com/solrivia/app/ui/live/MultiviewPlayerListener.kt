package com.solrivia.app.ui.live

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import com.solrivia.app.playback.engine.EngineFallback
import com.solrivia.app.playback.engine.ExoEngine

internal class MultiviewPlayerListener(
    private val viewModel: MultiviewViewModel,
    private val cellIndex: Int,
    private val generation: Int,
    private val player: ExoPlayer,
    private val cellTracksNonce: androidx.compose.runtime.snapshots.SnapshotStateList<Int>,
) : Player.Listener {
    /** READY marks the cell ready; ENDED drops the cell and stops its player. */
    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_READY -> viewModel.onCellReady(cellIndex, generation)
            Player.STATE_ENDED -> {
                viewModel.onCellDropped(cellIndex, generation)
                // Stop, then clear, so the ended cell is left holding no media item.
                player.stop()
                player.clearMediaItems()
            }
            else -> Unit
        }
    }

    /**
     * Per-cell error isolation: record + badge, never propagate. One
     * playback failure must not touch the other live cells.
     */
    override fun onPlayerError(error: PlaybackException) {
        // Walk the exception chain for an HTTP refusal (ExoPlayer wraps
        // data-source failures as cause: InvalidResponseCodeException).
        val httpCode = generateSequence<Throwable>(error) { it.cause }
            .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
            .firstOrNull()
            ?.responseCode
        // A connection failure counts only when no HTTP status is in the cause chain. Any HTTP
        // status always takes the error path instead.
        val connectionLost = httpCode == null && (
            error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                || error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
            )
        val contentFailure = EngineFallback.isContentClass(ExoEngine.failureOf(error, httpCode))
        val httpRefused = httpCode in TILE_REFUSED_HTTP
        // Only an HTTP refusal is permanent-for-this-channel. A MEDIA/content
        // failure never heals by retrying the same channel → terminal.
        val retryable = !(httpRefused || contentFailure)
        // A lost connection drops the cell without an error badge, so no retryable flag is passed
        // on this path.
        if (connectionLost) {
            viewModel.onCellDropped(cellIndex, generation)
        } else {
            viewModel.onCellError(
                cellIndex,
                generation,
                when {
                    // This is checked before the generic HTTP case, which would otherwise label
                    // 403 as well.
                    httpCode == 403 -> "Line limit / offline (403)"
                    httpCode != null -> "HTTP $httpCode"
                    // This is reached only when no HTTP status was found.
                    contentFailure -> "Needs VLC · Multi-Screen uses ExoPlayer"
                    else -> "Playback error"
                },
                retryable,
            )
        }
        // Clear the failed item.
        player.clearMediaItems()
    }

    /**
     * Repaint after the source disclosed its tracks.
     */
    override fun onTracksChanged(tracks: Tracks) {
        // Bumping this snapshot-state entry forces a repaint. cellIndex must be within the list or
        // this throws.
        cellTracksNonce[cellIndex] = cellTracksNonce[cellIndex] + 1
    }

}
