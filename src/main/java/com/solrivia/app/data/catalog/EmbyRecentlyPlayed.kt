package com.solrivia.app.data.catalog

import com.solrivia.app.core.Outcome
import com.solrivia.app.core.outcomeOf
import com.solrivia.app.data.emby.embyDateMs

/** NULL when Emby couldn't be reached, or when it returned items of which none
 *  could be turned into a played ContentItem. Otherwise the items played since
 *  the clear floor, newest first, one per title, at most 20. */
internal suspend fun SourcesRegistry.embyRecentlyPlayed(clearedAt: Long): List<Viewed>? {
    // Asks for 40 but keeps at most 20, since undated, cleared and repeated titles are dropped
    // first.
    val outcome = outcomeOf { emby.recentlyPlayed(40) }
    if (outcome !is Outcome.Ok) return null
    val items = outcome.value.mapNotNull { embyDateMs(it.userData?.lastPlayedDate)?.let { at ->
        embySource.toContentItem(it)?.let { item -> Viewed(item, at) } } }
    // Items came back but none converted: treated like an unreachable server rather than a
    // confirmed empty history.
    if (items.isEmpty() && outcome.value.isNotEmpty()) return null
    // An empty answer is a confirmed "nothing watched".
    return items.filter { playedSinceClear(it.at, clearedAt) }
        .sortedByDescending { it.at }.distinctBy { it.item.titleIdentity() }.take(20)
}
