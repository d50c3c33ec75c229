/*
 * Asks the live source whether guide data is still being ingested.
 */
package com.solrivia.app.ui.live

import com.solrivia.app.data.live.LiveSource

internal class GuideIngestQuery(private val source: LiveSource) {
    suspend fun check(): Boolean = source.guideIngesting()
}
