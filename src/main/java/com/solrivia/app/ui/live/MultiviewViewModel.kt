package com.solrivia.app.ui.live

const val MULTI_MAX_CELLS = 4

/**
 * Retry n (0-based) waits 2 s, then 5 s, then 10 s. A fourth retry gets null and stops.
 */
val TILE_RETRY_DELAYS_MS = longArrayOf(2_000, 5_000, 10_000)

private const val TILE_RETRY_RESET_MS = 60_000L

/** Parked-slot renewal interval and expiry guard. */
private const val SLOT_RENEW_MS = 300_000L

private const val SLOT_LEASE_GUARD_MS = 540_000L

/** Slot retry interval: at most once a minute. */
private const val SLOT_RETRY_MS = 60_000L

/** Sentinel: slot count unknown. */
private const val UNKNOWN_SLOTS = -1

/** [MultiviewViewModel]'s now-playing poll cadence. */
private const val NOW_PLAYING_REFRESH_MS = 60_000L

/** Caption scale vs body text. */
const val TILE_CAPTION_SCALE = 1.5f

/**
 * Delay (ms) before non-streaming tile retry [used] (0-based), or null = stop retrying (wall).
 */
fun tileRetryDelayMs(used: Int): Long? = TILE_RETRY_DELAYS_MS.getOrNull(used)

/**
 * Whether a non-streaming tile may keep retrying: always on an uncapped line; on a capped line
 * only when the known connection cap covers all [tiles]. An unknown cap (null) never allows it.
 */
fun lineAllowsTileRetry(
    capped: Boolean,
    maxConnections: Int?,
    tiles: Int,
): Boolean = !capped || (maxConnections != null && maxConnections >= tiles)

/**
 * Display caption scale, height-capped: a caption must never outgrow the cell.
 * [viewHeight]/[fullHeight] are the caption node's rendered height at the design [scale] and
 * at 1f (only the ratio is used — font scaling is linear). Small devices shrink the captions
 * proportionally; readability floors at 1f.
 */
fun captionScaleFor(scale: Float, viewHeight: Int, fullHeight: Int): Float =
    if (viewHeight > 0 && fullHeight > 0) {
        // Clamped between 1f and scale. Example: fullHeight 120 and viewHeight 100 give 1.2; a
        // ratio below 1 gives 1f.
        minOf(scale, maxOf(1f, fullHeight.toFloat() / viewHeight.toFloat()))
    } else {
        // Zero or negative heights fall back to the design scale and avoid dividing by zero.
        scale
    }
