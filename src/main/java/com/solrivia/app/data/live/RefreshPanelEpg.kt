/*
 * A thin extension that hands its three arguments unchanged to refreshPanel.
 */
package com.solrivia.app.data.live

import com.solrivia.app.data.catalog.db.GuideRepository
import com.solrivia.app.data.xtream.PanelEpgClient

/** Runs one panel EPG refresh through [XtreamLiveSource.refreshPanel]. */
internal suspend fun XtreamLiveSource.refreshPanelEpg(
    epg: PanelEpgClient,
    local: GuideRepository,
    refresh: XtreamLiveSource.PanelRefresh,
) {
    // Nothing catches here, so any exception from refreshPanel reaches the caller.
    refreshPanel(epg, local, refresh)
}
