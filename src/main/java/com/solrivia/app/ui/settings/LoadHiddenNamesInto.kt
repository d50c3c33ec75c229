package com.solrivia.app.ui.settings

import com.solrivia.app.AppGraph
import com.solrivia.app.core.getOrNull
import com.solrivia.app.core.outcomeOf
import com.solrivia.app.data.categories.CategoryNames
import com.solrivia.app.data.parental.HiddenKind
import com.solrivia.app.data.parental.HiddenRef
import java.util.concurrent.ConcurrentHashMap

/**
 * Fetches whose outcome holds no value are skipped, leaving those entries unset.
 */
internal suspend fun loadHiddenNamesInto(
    mine: List<HiddenRef>,
    graph: AppGraph,
    key: String,
    wanted: Set<HiddenRef>,
    hiddenNames: ConcurrentHashMap<HiddenRef, String>,
    customNames: CategoryNames,
) {
    // Channel IDs to name; live categories resolved in the same single source fetch.
    val liveIds = mine.filter { it.kind == HiddenKind.CHANNEL }
        .mapNotNull { it.id.toIntOrNull() }.toSet()
    val hasLiveCategories = mine.any { it.kind == HiddenKind.LIVE_CATEGORY }
    // Nothing to name, so the source is never loaded.
    if (liveIds.isEmpty() && !hasLiveCategories) return
    val source = outcomeOf { loadLiveSource(graph, key) }.getOrNull()
    if (source != null && hasLiveCategories) {
        // Hidden live category names come from the source's own category list.
        val cats = outcomeOf { loadSourceCategories(source) }.getOrNull().orEmpty()
        cats.forEach { cat ->
            val ref = HiddenRef(HiddenKind.LIVE_CATEGORY, key, cat.id)
            // Only categories present in wanted get an entry.
            if (ref in wanted) putCategoryName(hiddenNames, customNames, ref, "live", cat.name)
        }
    }
    // Channel IDs that are not integers were dropped above, so they never get names.
    if (source == null || liveIds.isEmpty()) return
    // Resolve hidden channel names by ID, falling back to the full channel list.
    val channels = outcomeOf { loadChannelsByIds(source, liveIds) }
    // Covers both a failed and an empty by-ID fetch.
    val channelList = channels.getOrNull().orEmpty().ifEmpty {
        outcomeOf { loadAllChannels(source) }.getOrNull().orEmpty().filter { it.streamId in liveIds }
    }
    for (ch in channelList)
        // Channel names are stored as the source gives them, without customNames.
        hiddenNames[HiddenRef(HiddenKind.CHANNEL, key, ch.streamId.toString())] = ch.name
}
