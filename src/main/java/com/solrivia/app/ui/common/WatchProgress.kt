package com.solrivia.app.ui.common

import com.solrivia.app.data.accounts.XtreamAccount
import com.solrivia.app.data.catalog.ContentItem
import com.solrivia.app.data.catalog.SourceKind
import com.solrivia.app.data.resume.ResumeEntry

/**
 * Maps locally-persisted resume positions to the partial-progress fractions the tiles and the
 * detail screens draw. The fraction is simply how much of the runtime has been watched.
 */
object WatchProgress {

    /** A position must be past this point (and before the end) before it counts. */
    const val MIN_POSITION_MS = 15_000L

    /** Watched fraction for a saved position, or null when there's nothing worth resuming. */
    fun fraction(positionMs: Long, durationMs: Long): Float? {
        // Null when the position is 15 s or less, at or past the end, or the duration is unknown.
        if (positionMs <= MIN_POSITION_MS || durationMs <= 0 || positionMs >= durationMs) return null
        return (positionMs.toDouble() / durationMs).toFloat()
    }

    /**
     * Human readout under the resume button: how far in we are, the total runtime, and (rounded
     * up) the time left. Null when there's nothing to resume from.
     */
    fun label(positionMs: Long, durationMs: Long): String? {
        fraction(positionMs, durationMs) ?: return null
        // Example: 61 s left rounds up to 2 min, while exactly 60 000 ms stays 1.
        val remaining = (durationMs - positionMs).let { (it + 59_999) / 60_000 } // ceil minutes
        val remainingText = when {
            // This tests the raw gap, so 59:30 left (60 rounded minutes) still reads "60 min
            // left".
            durationMs - positionMs >= 3_600_000L -> {
                val h = remaining / 60
                val m = remaining % 60
                if (m == 0L) "$h h left" else "$h h $m min left"
            }
            else -> "$remaining min left"
        }
        return "${clock(positionMs)} of ${clock(durationMs)} · $remainingText"
    }

    /** Compact clock: m:ss, or h:mm:ss once it crosses an hour. */
    fun clock(ms: Long): String {
        // Negative input clamps to 0:00; 3 725 000 ms gives 1:02:05.
        val totalSeconds = (ms / 1_000).coerceAtLeast(0)
        val h = totalSeconds / 3600
        val m = (totalSeconds % 3600) / 60
        val s = totalSeconds % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }

    /** Index key for a tile, from the account it came from + the provider stream id. */
    fun tileKey(accountKey: String, streamId: Int): String = "$accountKey|$streamId"

    /**
     * Builds a `tileKey -> fraction` index from the resume store for the configured Xtream
     * accounts, so grids can flag partially-watched VOD.
     */
    fun xtreamIndex(entries: List<ResumeEntry>, accounts: List<XtreamAccount>): Map<String, Float> {
        if (entries.isEmpty() || accounts.isEmpty()) return emptyMap()
        val out = HashMap<String, Float>()
        for (a in accounts) {
            // Resume keys look like xc:vod:<base>:<username>:<streamId>; a non-numeric tail is
            // skipped.
            val prefix = "xc:vod:${a.base}:${a.username}:"
            for (e in entries) {
                if (!e.key.startsWith(prefix)) continue
                val streamId = e.key.removePrefix(prefix).toIntOrNull() ?: continue
                val f = fraction(e.positionMs, e.durationMs) ?: continue
                // Keyed by account key, not base and username, so tileProgress can look it up by
                // sourceAccountId.
                out[tileKey(a.key, streamId)] = f
            }
        }
        return out
    }

    /**
     * Watched fraction for a rendered tile: prefer the item's own [ContentItem.progressPercent],
     * otherwise look the Xtream tile up in the local resume index.
     * Null means "not partially watched" (unwatched, finished, or no saved position).
     */
    fun tileProgress(item: ContentItem, xtream: Map<String, Float>): Float? {
        // The item's own percent wins even when a local resume entry exists.
        item.progressPercent?.let { return it }
        if (item.source != SourceKind.XTREAM_VOD) return null
        val acct = item.sourceAccountId ?: return null
        val streamId = item.id.toIntOrNull() ?: return null
        return xtream[tileKey(acct, streamId)]
    }
}
