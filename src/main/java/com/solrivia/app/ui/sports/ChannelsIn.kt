package com.solrivia.app.ui.sports

import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.xtream.XtCategory
import com.solrivia.app.data.xtream.XtLiveStream

/** Channels of one category. */
internal suspend fun channelsIn(src: LiveSource, cat: XtCategory): List<XtLiveStream> =
    src.channels(cat.id)
