package com.solrivia.app.data.catalog

import com.solrivia.app.data.accounts.XtreamAccount
import com.solrivia.app.data.xtream.XtLiveStream

/** All live streams for this account; no category filter is passed. */
suspend fun SourcesRegistry.liveStreamsFor(account: XtreamAccount): List<XtLiveStream> =
    xtream.liveStreams(account, null)
