package com.solrivia.app.data.prefs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// Autoplay is on unless it was explicitly turned off.
val PrefsStore.autoplayNext: Flow<Boolean>
  get() = context.prefsDataStore.data.map { it[keyAutoplayNext] ?: true }
