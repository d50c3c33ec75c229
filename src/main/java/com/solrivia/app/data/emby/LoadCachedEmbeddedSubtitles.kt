package com.solrivia.app.data.emby

import com.solrivia.app.data.accounts.EmbyAccount

import java.io.File

/**
 * Every embedded track of [session] already cached on this device, paired
 * with its cached file.
 */
internal suspend fun loadCachedEmbeddedSubtitles(
    session: EmbySession,
    cache: EmbySubtitleCache,
    account: EmbyAccount,
    itemId: String,
): List<Pair<EmbyEmbeddedSubtitle, File>> = session.embeddedSubtitles.mapNotNull { subtitle ->
    val key = EmbySubtitleCache.key(
        account.serverUrl,
        account.userId,
        itemId,
        session.mediaSourceId,
        subtitle.index,
    )
    // Tracks without a cached file are dropped, so the list may be empty. The key includes server,
    // user, item and source, so equal indexes never collide across them.
    cache.existing(key)?.let { subtitle to it }
}
