package com.solrivia.app.ui.sports

import com.solrivia.app.core.getOrNull
import com.solrivia.app.core.outcomeOf
import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.sports.SportsEventClassifier
import com.solrivia.app.data.xtream.XtCategory
import com.solrivia.app.data.xtream.XtLiveStream

/** Fetches the channels of every event category in turn and groups them into events. */
internal suspend fun groupEventChannels(
    eventCats: List<XtCategory>,
    cats: List<XtCategory>,
    source: LiveSource,
): Pair<List<SportsEventClassifier.Group>?, Boolean> {
    if (eventCats.isEmpty()) {
        // No event categories yields an empty, complete result rather than the all-failed null.
        return emptyList<SportsEventClassifier.Group>() to true
    }
    var failures = 0
    // Keyed by streamId: a stream listed in several event categories is kept once, tagged with
    // the first category it came from.
    val merged = LinkedHashMap<Int, XtLiveStream>()
    // Categories are fetched one at a time in list order, which decides the tag a shared stream
    // keeps.
    for (c in eventCats) {
        val part = outcomeOf { fetchEventChannels(source, c) }.getOrNull()
        // A failed category is counted and skipped so the rest still load.
        if (part == null) { failures++; continue }
        part.forEach { s -> merged.putIfAbsent(s.streamId, s.copy(categoryId = c.id)) }
    }
    // Every category failed: nothing to group.
    if (failures == eventCats.size) return null to false
    // The flag is true only when every category loaded.
    return SportsEventClassifier.group(merged.values.toList(), cats) to (failures == 0)
}
