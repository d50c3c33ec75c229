package com.solrivia.app.ui.sports

import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.xtream.XtCategory
import com.solrivia.app.data.xtream.XtLiveStream

/** Fetches the channels of one event [category] from [source]. */
internal suspend fun fetchEventChannels(source: LiveSource, category: XtCategory): List<XtLiveStream> =
    source.channels(category.id)
