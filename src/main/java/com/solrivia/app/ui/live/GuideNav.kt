package com.solrivia.app.ui.live

import androidx.compose.ui.input.key.Key
import kotlin.math.abs

/**
 * Guide channel-list cursor math, kept pure: callers supply the current row
 * and the list size, this returns the new row.
 */
object GuideNav {

    /** Initial page size before the real visible-row count is measured. */
    const val DEFAULT_PAGE_ROWS = 8

    /** Keys that page the list. */
    val PAGE_KEYS: Set<Key> = setOf(
        Key.MediaRewind, Key.MediaFastForward,
        Key.PageUp, Key.PageDown,
        Key.ChannelUp, Key.ChannelDown,
    )

    /** -1 = page up (toward row 0), +1 = page down, null = not a page key. */
    fun pageDirection(key: Key): Int? = when (key) {
        Key.MediaRewind, Key.PageUp, Key.ChannelUp -> -1
        Key.MediaFastForward, Key.PageDown, Key.ChannelDown -> +1
        else -> null
    }

    /** Move a page (one fewer than [visibleRows], at least one row), clamped
     *  to the ends — unlike [step], a page does NOT wrap. */
    fun page(row: Int, size: Int, direction: Int, visibleRows: Int): Int {
        // An empty or negative size returns 0, even though no row 0 exists.
        if (size <= 0) return 0
        // One row of overlap stays on screen. E.g. 8 visible rows step 7; 2, 1 or 0 visible rows
        // step 1.
        val pageStep = (visibleRows - 1).coerceAtLeast(1)
        // The row is clamped before moving, so a stale out-of-range cursor still lands inside the
        // list.
        return (row.coerceIn(0, size - 1) + direction * pageStep).coerceIn(0, size - 1)
    }

    /** Move by [delta] within `[0, size - 1]`. A fresh press past either end
     *  wraps around; a key-repeat stops at the ends. */
    fun step(row: Int, size: Int, delta: Int, freshPress: Boolean): Int {
        if (size <= 0) return 0
        val base = row.coerceIn(0, size - 1)
        // E.g. size 10, row 9, delta +1 gives target 10. A fresh press wraps to 0, and a
        // key-repeat stays at 9.
        val target = base + delta
        if (target in 0 until size) return target
        return when {
            !freshPress -> target.coerceIn(0, size - 1) // key-repeat: clamp at the ends
            target < 0 -> size - 1                      // fresh press past the top -> wrap to end
            else -> 0                                   // fresh press past the end -> wrap to top
        }
    }

    /**
     * Whether moving from [firstVisible] to [target] is too far to scroll
     * smoothly, so the list should jump there instead.
     */
    fun snapScroll(firstVisible: Int, target: Int): Boolean =
        abs(target - firstVisible) > 20

    /** Largest distance, in rows, that is still scrolled smoothly. */
    const val ANIMATE_MAX_ROWS = 20

    /** How long after the last manual move the auto-advance stays paused. */
    const val AUTO_SCROLL_PAUSE_MS = 10_000L

    /** How often the idle auto-advance steps the cursor. */
    const val AUTO_SCROLL_STEP_MS = 2500

    /** The next cursor during idle auto-scroll: one row forward, wrapping at
     *  the end; a non-positive [size] resets to 0. */
    fun autoStep(row: Int, size: Int): Int =
        if (size <= 0) 0 else (row.coerceIn(0, size - 1) + 1) % size
}
