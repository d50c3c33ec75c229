package com.solrivia.app.data.history

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesFactory
import androidx.datastore.preferences.preferencesDataStore
import com.solrivia.app.data.accounts.XtreamAccount
import com.solrivia.app.data.catalog.PlaybackItem

/**
 * A corrupt file is replaced with empty preferences, so history is lost rather than reads failing.
 */
private val Context.viewHistoryDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "view_history",
    corruptionHandler = ReplaceFileCorruptionHandler(produceNewData = { PreferencesFactory.createEmpty() }),
)

/** Builds the viewed-title entry for [item] when it's an Xtream title, or null otherwise. */
fun viewedTitleFor(
    item: PlaybackItem,
    accounts: List<XtreamAccount>,
    now: Long,
): ViewedTitle? {
    val resumeKey = item.xtreamResumeKey ?: return null
    // xtreamResumeKey is "xc:<kind>:<base>:<user>:<id>". Strip the
    // account + kind prefix to get the bare stream id.
    for (account in accounts) {
        for (kind in listOf("vod", "ep")) {
            // The trailing colon stops user "al" from matching a key for "alice".
            val prefix = "xc:$kind:${account.base}:${account.username}:"
            if (resumeKey.startsWith(prefix)) {
                // A non-numeric remainder moves on to the next kind or account instead of giving
                // up, since another prefix may still match. For example, "xc:vod:b:u:42" yields
                // 42.
                val streamId = resumeKey.removePrefix(prefix).toIntOrNull() ?: continue
                // For episodes, recover the parent series id from the engine key group when we
                // have it; otherwise it stays null.
                val seriesId = if (kind == "ep") {
                    // A group of "ser:17" gives 17; any other group leaves seriesId null.
                    item.engineKey?.group?.takeIf { it.startsWith("ser:") }
                        ?.removePrefix("ser:")?.toIntOrNull()
                } else null
                return ViewedTitle(
                    accountKey = account.key,
                    kind = kind,
                    streamId = streamId,
                    seriesId = seriesId,
                    title = item.title,
                    imageUrl = item.imageUrl,
                    containerExt = item.containerExt.orEmpty().trim().trimStart('.'),
                    viewedAt = now,
                )
            }
        }
    }
    return null
}
