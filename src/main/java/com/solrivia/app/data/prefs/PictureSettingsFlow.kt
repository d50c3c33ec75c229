/*
 * Presents the preferences stream as a PictureSettings flow: every collect re-collects upstream,
 * wrapping the caller's collector in a PictureSettingsCollector, so each snapshot yields exactly
 * one decoded PictureSettings emission.
 */
package com.solrivia.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import com.solrivia.app.playback.PictureSettings

internal class PictureSettingsFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<Preferences>,
    private val store: PrefsStore,
) : kotlinx.coroutines.flow.Flow<PictureSettings> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<PictureSettings>) {
        upstream.collect(com.solrivia.app.data.prefs.PictureSettingsCollector(collector, store))
    }
}
