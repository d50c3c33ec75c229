package com.solrivia.app.ui.live

import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.xtream.XtLiveStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Channel search on the Default dispatcher, up to 500 results, filtered by [keep].
 */
internal suspend fun searchMatches(
    src: LiveSource, query: String, keep: (XtLiveStream) -> Boolean,
): List<XtLiveStream> = withContext(Dispatchers.Default) { src.searchChannels(query, 500, keep) }
