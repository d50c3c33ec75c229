/*
 * Decodes each Preferences snapshot's picture-settings entry through PictureSettings.decode, which
 * receives the raw value, null included, so decode alone decides what an absent entry becomes.
 */
package com.solrivia.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import com.solrivia.app.playback.PictureSettings

internal class PictureSettingsCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<PictureSettings>,
    private val store: PrefsStore,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(PictureSettings.decode(value[store.keyPictureSettings]))
    }
}
