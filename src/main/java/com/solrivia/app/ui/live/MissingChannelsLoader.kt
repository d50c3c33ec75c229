/*
 * Fetches channel records for a set of stream ids through the live source in one call.
 */
package com.solrivia.app.ui.live

import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.xtream.XtLiveStream

internal class MissingChannelsLoader(
    private val source: LiveSource,
    private val missing: Set<Int>,
) {
    suspend fun load(): List<XtLiveStream> = source.channelsByIds(missing)
}
