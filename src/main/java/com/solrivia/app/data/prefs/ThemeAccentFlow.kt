/*
 * Streams the accent name after ThemeOptions normalizes the stored value, which is null when
 * unset.
 */
package com.solrivia.app.data.prefs

import com.solrivia.app.ui.theme.ThemeOptions

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

val PrefsStore.themeAccent: Flow<String>
  get() = context.prefsDataStore.data.map {
    ThemeOptions.normalizeAccent(it[keyThemeAccent])
  }
