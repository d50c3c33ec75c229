@file:JvmName("WatchProgressKt")

package com.solrivia.app.ui.common

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * The locally-persisted Xtream partial-watch index (`tileKey -> watched fraction`).
 * Empty outside a provider.
 */
val LocalXtreamProgress: ProvidableCompositionLocal<Map<String, Float>> =
    compositionLocalOf { emptyMap() }
