package com.solrivia.app.data.catalog

import com.solrivia.app.data.accounts.XtreamAccount
import com.solrivia.app.data.history.ViewedTitle
import com.solrivia.app.data.parental.CategoryRef
import com.solrivia.app.data.parental.ChannelRef
import com.solrivia.app.data.parental.ParentalPolicy
import com.solrivia.app.data.recent.RecentChannel

private const val HOUR_MS = 3_600_000L
private const val DAY_MS = 86_400_000L

/** How many items the Home "Recently Viewed" rail keeps. */
const val RECENTLY_VIEWED_LIMIT = 20

/** The key of the Home "Recently Viewed" rail. */
const val RECENTLY_VIEWED_KEY = "recent"

/** A recently opened live channel mapped to a Home rail tile; a blank logo becomes no image. */
fun RecentChannel.toViewed(): Viewed = Viewed(
    item = ContentItem(
        source = SourceKind.XTREAM_LIVE,
        id = streamId.toString(),
        title = name,
        imageUrl = logo.ifBlank { null },
        sourceAccountId = accountKey,
    ),
    at = lastWatchedAt,
)

/**
 * A watched title mapped to a Home rail tile (Xtream VOD, or an episode's series).
 * null if no account in [accounts] matches its account key, its kind is unknown, or an episode has no series id.
 */
fun ViewedTitle.toViewed(accounts: List<XtreamAccount>): Viewed? {
    // Drop titles whose account is no longer among the given accounts.
    if (accounts.none { it.key == accountKey }) return null
    // Kind is a stored string; only "vod" and "ep" map to a tile.
    val item = when (kind) {
        "vod" -> ContentItem(
            source = SourceKind.XTREAM_VOD,
            id = streamId.toString(),
            title = title,
            imageUrl = imageUrl,
            containerExt = containerExt.ifBlank { null },
            sourceAccountId = accountKey,
        )
        "ep" -> ContentItem(
            source = SourceKind.XTREAM_SERIES,
            id = (seriesId ?: return null).toString(),
            title = title,
            imageUrl = imageUrl,
            sourceAccountId = accountKey,
        )
        else -> return null
    }
    return Viewed(item = item, at = viewedAt)
}

/** The identity a tile dedupes on; Emby episodes of one series share a single identity. */
internal fun ContentItem.titleIdentity(): Triple<SourceKind, String?, String> = Triple(
    source,
    sourceAccountId,
    if (source == SourceKind.EMBY_EPISODE && !seriesId.isNullOrBlank()) "series:$seriesId" else id,
)

/** Has the item been played AFTER a clear? Unset (null) and never-cleared (0) both count as played. */
internal fun playedSinceClear(lastPlayedMs: Long?, clearedAt: Long): Boolean =
    lastPlayedMs == null || lastPlayedMs > clearedAt

/**
 * The rail tile's relative "last viewed" line. Null for a missing timestamp; hours under a day, days under
 * four weeks, then weeks.
 */
internal fun viewedLabel(at: Long, now: Long): String? {
    // A zero or negative timestamp counts as unset, so no label.
    if (at <= 0L) return null
    // A timestamp later than now gives a negative diff, shown as "Just now".
    val diff = now - at
    return when {
        diff < HOUR_MS -> "Just now"
        diff < DAY_MS -> {
            // Integer division truncates, so 90 minutes gives "1 hour ago".
            val hours = diff / HOUR_MS
            "$hours hour${if (hours == 1L) "" else "s"} ago"
        }
        // Anything from 24 up to under 48 hours reads "Yesterday".
        diff < 2 * DAY_MS -> "Yesterday"
        // 27.9 days truncates to "27 days ago"; 28 days becomes "4 weeks ago".
        diff < 28 * DAY_MS -> "${diff / DAY_MS} days ago"
        else -> "${diff / (7 * DAY_MS)} weeks ago"
    }
}

/**
 * Builds the Home "Recently Viewed" rail from live channels of [liveAccountKeys] not hidden by parental controls,
 * watched titles still on an account, and [emby]. Newest first, deduped by [titleIdentity], capped at [limit].
 */
fun mergeRecentlyViewed(
    channels: List<RecentChannel>,
    titles: List<ViewedTitle>,
    emby: List<Viewed>,
    accounts: List<XtreamAccount>,
    liveAccountKeys: Set<String>,
    hiddenChannels: Set<ChannelRef> = emptySet(),
    hiddenCategories: Set<CategoryRef> = emptySet(),
    limit: Int = RECENTLY_VIEWED_LIMIT,
): List<Viewed> {
    val live = channels
        .filter { it.accountKey in liveAccountKeys }
        // Parental controls: never surface a hidden channel or one in a hidden category.
        .filter {
            !ParentalPolicy.channelHidden(
                accountKey = it.accountKey,
                streamId = it.streamId,
                categoryId = it.categoryId,
                hidden = hiddenChannels,
                hiddenCategories = hiddenCategories,
            )
        }
        .map { it.toViewed() }
    // Titles that fail toViewed are dropped here, not shown.
    val vod = titles.mapNotNull { it.toViewed(accounts) }
    // Sort before dedupe so distinctBy keeps the newest entry per identity; take runs last so the
    // limit counts distinct tiles.
    return (live + vod + emby)
        .sortedByDescending { it.at }
        .distinctBy { it.item.titleIdentity() }
        .take(limit)
}
