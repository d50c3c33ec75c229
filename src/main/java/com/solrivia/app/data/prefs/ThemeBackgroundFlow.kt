/*
 * Streams the normalized background name for each preferences snapshot, so writes to other keys
 * also re-emit it.
 */
package com.solrivia.app.data.prefs

import com.solrivia.app.ui.theme.ThemeOptions

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

val PrefsStore.themeBackground: Flow<String>
  get() = context.prefsDataStore.data.map {
    ThemeOptions.normalizeBackground(it[keyThemeBackground])
  }
