package com.solrivia.app.ui.live

import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.xtream.XtLiveStream

/** Channels for a category, through the given source. */
internal suspend fun channelsByCategory(src: LiveSource, categoryId: String): List<XtLiveStream> =
    src.channels(categoryId)
