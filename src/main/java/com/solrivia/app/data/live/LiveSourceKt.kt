@file:JvmName("LiveSourceKt")

package com.solrivia.app.data.live

import com.solrivia.app.data.xtream.EpgProgram

/**
 * The "what's on now" labels for a batch of channels keyed by id, from the
 * in-memory [epg] map. Only entries whose [nowMs] falls inside the
 * programme's window count; a channel
 * with no programme on air (or not in [epg]), or with a blank title, is simply omitted. Pure: no I/O.
 */
fun currentProgramTitles(
    epg: Map<Int, List<EpgProgram>>,
    streamIds: List<Int>,
    nowMs: Long,
): Map<Int, String> {
    // This is a shortcut. With an empty map every lookup below would miss anyway, and this skips
    // allocating the output map.
    if (epg.isEmpty()) return emptyMap()
    // HashMap keeps no order. Callers should look titles up by id, not iterate in streamIds order.
    val out = HashMap<Int, String>()
    // Ids missing from epg are skipped. A repeated id writes the same title twice with no other
    // effect.
    streamIds.forEach { id ->
        val programs = epg[id] ?: return@forEach
        // The window is half-open: start inclusive, stop exclusive. For start 1000 and stop 2000,
        // nowMs 2000 is not on air, so at a boundary the following programme wins. Zero-length or
        // inverted windows never match. If windows overlap, the first in list order wins.
        val current = programs.firstOrNull { nowMs in it.startMs until it.stopMs }
        // A null title and a whitespace-only title both end up empty here.
        val title = current?.title?.trim().orEmpty()
        // The stored title is trimmed, so leading and trailing spaces never reach the label.
        if (title.isNotEmpty()) out[id] = title
    }
    // The mutable HashMap is returned typed as a read-only Map.
    return out
}
