package com.solrivia.app

import com.solrivia.app.data.cloudtv.CloudTvFavoritesSync
import com.solrivia.app.data.live.CloudTvLiveSource

/** Channel lookup for the favourites sync, served from the source's already loaded channels. */
internal class CloudTvChannelLookup(private val src: CloudTvLiveSource) :
    CloudTvFavoritesSync.ChannelLookup {
    /**
     * Delegates straight to the source, adding no fetch or caching of its own.
     */
    override suspend fun row(id: Int) = src.ctChannelIfLoaded(id)

}
