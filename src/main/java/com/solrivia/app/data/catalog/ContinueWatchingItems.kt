package com.solrivia.app.data.catalog

import com.solrivia.app.data.emby.embyDateMs

/** The Emby source's Continue Watching, as ContentItems built by
 *  [EmbySource.toContentItem], keeping only items played since the profile's
 *  clear floor. */
internal suspend fun SourcesRegistry.continueWatchingItems(clearedAt: Long): List<ContentItem> =
    emby.resumeItems().filter { playedSinceClear(embyDateMs(it.userData?.lastPlayedDate), clearedAt) }
        .mapNotNull { embySource.toContentItem(it) }
