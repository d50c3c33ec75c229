/*
 * Fetches channels for given IDs; if this fails or is empty, loadHiddenNamesInto uses
 * loadAllChannels.
 */
package com.solrivia.app.ui.settings

import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.xtream.XtLiveStream

internal suspend fun loadChannelsByIds(source: LiveSource, ids: Set<Int>): List<XtLiveStream> =
    source.channelsByIds(ids)
