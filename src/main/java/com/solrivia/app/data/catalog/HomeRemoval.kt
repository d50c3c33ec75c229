package com.solrivia.app.data.catalog

/**
 * Source of a "Remove from this row" action on a Home tile. Each variant
 * carries the ids its entry is keyed by.
 */
sealed interface HomeRemoval {
    /** Emby "Continue Watching" entry. */
    data class EmbyResume(val itemId: String) : HomeRemoval

    /** Emby "Recently Watched" entry. */
    data class EmbyPlayed(val itemId: String) : HomeRemoval

    /** Xtream "Continue Watching" entry. */
    data class XtreamResume(val key: String) : HomeRemoval

    /** Xtream "Recently Watched" entry, keyed by account, kind and id. */
    data class ViewedTitle(val accountKey: String, val kind: String, val id: Int) : HomeRemoval

    /** Xtream "Recent Channels" entry, keyed by account + stream id. */
    data class RecentChannel(val accountKey: String, val streamId: Int) : HomeRemoval
}

/**
 * The removal for [item] on a Home row. [inContinue] tells whether the tile sits in the
 * Continue watching row: there an Xtream VOD or Emby tile clears its resume point, elsewhere
 * the item leaves its recently-watched record (or loses its Emby played flag). Null when the
 * tile has nothing to remove.
 */
fun homeRemovalFor(item: ContentItem, inContinue: Boolean): HomeRemoval? = when (item.source) {
    SourceKind.EMBY_MOVIE,
    SourceKind.EMBY_EPISODE -> if (inContinue) {
        HomeRemoval.EmbyResume(item.id)
    } else {
        HomeRemoval.EmbyPlayed(item.id)
    }
    SourceKind.XTREAM_VOD -> if (inContinue) {
        HomeRemoval.XtreamResume(item.id)
    } else {
        // Outside Continue watching, the tile needs a numeric id and a known account; otherwise
        // nothing is removed.
        item.id.toIntOrNull()?.let {
            item.sourceAccountId?.let { accountId -> HomeRemoval.ViewedTitle(accountId, "vod", it) }
        }
    }
    // Series tiles have no resume point to clear, so Continue watching gives null here.
    SourceKind.XTREAM_SERIES -> if (inContinue) null else item.id.toIntOrNull()?.let {
        item.sourceAccountId?.let { accountId -> HomeRemoval.ViewedTitle(accountId, "ep", it) }
    }
    SourceKind.XTREAM_LIVE -> if (inContinue) null else item.id.toIntOrNull()
        ?.let { item.sourceAccountId?.let { accountId -> HomeRemoval.RecentChannel(accountId, it) } }
    else -> null
}

/**
 * This content with [item] slotted into the "continue" row at [index] (or a fresh row at the
 * top). Returns this content unchanged when the row already holds the item.
 */
fun HomeContent.withContinueTile(item: ContentItem, index: Int): HomeContent {
    val existing = rows.find { it.key == "continue" }
    // A tile matching both source and id is never added twice.
    if (existing != null && existing.items.any { it.source == item.source && it.id == item.id }) return this
    val updated = (existing?.items.orEmpty()).toMutableList()
        .also { it.add(index.coerceIn(0, it.size), item) }
    val row = existing?.copy(items = updated)
        ?: ContentRow("Continue watching", updated, key = "continue")
    // A newly created row goes above all other rows.
    val newRows = if (existing != null) rows.map { if (it.key == "continue") row else it }
    else listOf(row) + rows
    return copy(rows = newRows)
}

/**
 * This content without [item] in its "continue" row, which is dropped once it is empty.
 */
fun HomeContent.withoutContinueTile(item: ContentItem): HomeContent = copy(
    rows = rows.mapNotNull { row ->
        if (row.key != "continue") return@mapNotNull row
        val kept = row.items.filterNot { it.source == item.source && it.id == item.id }
        row.copy(items = kept).takeIf { kept.isNotEmpty() }
    },
)
