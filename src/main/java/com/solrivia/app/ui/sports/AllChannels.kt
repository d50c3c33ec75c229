package com.solrivia.app.ui.sports

import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.xtream.XtLiveStream

/** `channels(null)`: live channels without a category filter. */
internal suspend fun allChannels(src: LiveSource): List<XtLiveStream> = src.channels(null)
