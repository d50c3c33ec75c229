/*
 * Emits clock settings that ClockSettings.decode builds from the stored value, which is null when
 * unset.
 */
package com.solrivia.app.data.prefs

import com.solrivia.app.playback.ClockSettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

val PrefsStore.clockSettings: Flow<ClockSettings>
  get() = context.prefsDataStore.data.map { ClockSettings.decode(it[keyClockSettings]) }
