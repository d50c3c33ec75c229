package com.solrivia.app.data.live

import com.solrivia.app.data.xtream.XtLiveStream

/** One matching channel and the line it came from. */
data class LiveHit(val accountKey: String, val lineName: String, val channel: XtLiveStream)
