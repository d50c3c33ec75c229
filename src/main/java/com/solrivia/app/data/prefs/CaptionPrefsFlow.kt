/*
 * Emits caption settings decoded from the stored raw value, null when unset, for each preferences
 * snapshot.
 */
package com.solrivia.app.data.prefs

import com.solrivia.app.playback.CaptionPrefs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal val PrefsStore.liveCaptionPrefs: Flow<CaptionPrefs>
  get() = context.prefsDataStore.data.map { CaptionPrefs.decode(it[keyLiveCaptions]) }
