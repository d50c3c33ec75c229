package com.solrivia.app.ui.live

import com.solrivia.app.data.xtream.EpgProgram
import com.solrivia.app.data.xtream.XtLiveStream

/** Resolves the URL for a channel: catch-up replay URL when [catchup] is set, else the live stream URL. */
internal suspend fun resolvePlayUrl(model: LivePlayerViewModel, channel: XtLiveStream, catchup: EpgProgram?): String? =
    if (catchup != null) model.source?.catchupUrl(channel, catchup) else model.source?.streamUrl(channel)
