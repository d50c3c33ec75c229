package com.solrivia.app.playback

import com.solrivia.app.AppGraph
import com.solrivia.app.data.emby.EmbyEmbeddedSubtitle
import com.solrivia.app.data.emby.EmbySession
import java.io.File

/**
 * Fetches the file for an embedded Emby subtitle stream of [itemId] in the session's media source,
 * going through [AppGraph.embySubtitles].
 */
internal suspend fun loadEmbeddedSubtitle(
    graph: AppGraph,
    itemId: String,
    session: EmbySession,
    subtitle: EmbyEmbeddedSubtitle,
): File =
    graph.emby.embeddedSubtitleFile(itemId, session.mediaSourceId, subtitle, graph.embySubtitles)
