/*
 * Streams the theme selection that ThemeOptions normalizes from the stored value, null when the
 * key is unset.
 */
package com.solrivia.app.data.prefs

import com.solrivia.app.ui.theme.ThemeOptions

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

val PrefsStore.themeSelection: Flow<String>
  get() = context.prefsDataStore.data.map {
    ThemeOptions.normalizeSelection(it[keyThemeSelection])
  }
