package com.solrivia.app.data.xtream

import java.util.Locale

/**
 * Progress of the guide download.  [totalBytes] is the full size, or 0 when it
 * is unknown; [wireBytes] is the bytes received so far; [elapsedMs] is the
 * time since the download started.  Surfaced as the
 * "Guide loading… 23% of 31 MB · 0:45" status line.
 */
data class GuideLoadProgress(
    val wireBytes: Long,
    val totalBytes: Long,
    val elapsedMs: Long,
) {
    /** 0..100 when the full size is known, else null. */
    val percent: Int?
        get() = if (totalBytes > 0) (wireBytes.coerceAtLeast(0) * 100 / totalBytes).coerceIn(0, 100).toInt() else null

    /** "Guide loading… 23% of 31 MB · 0:45" — percent when sized, else bytes
     *  so far, plus the elapsed wall time. */
    fun label(): String {
        // Negative elapsed clamps to 0. Minutes do not roll into hours: 45_000 ms gives "0:45" and
        // 3_725_000 ms gives "62:05".
        val elapsedSec = (elapsedMs / 1000).coerceAtLeast(0)
        val timer = String.format(java.util.Locale.US, "%d:%02d", elapsedSec / 60, elapsedSec % 60)
        val size = percent?.let { "$it% of ${mb(totalBytes)}" } ?: mb(wireBytes)
        return "Guide loading… $size · $timer"
    }

    /**
     * Integer MiB, truncated, so 31.9 MiB shows "31 MB" and anything under 1 MiB shows "0 MB".
     */
    private fun mb(bytes: Long): String = "${bytes.coerceAtLeast(0) / (1024 * 1024)} MB"
}
