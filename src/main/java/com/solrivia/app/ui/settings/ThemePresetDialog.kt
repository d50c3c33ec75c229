/*
 * Lists the theme presets in a dialog and marks the one that matches the stored background, accent
 * and selection. The match is recomputed from the three collected prefs on every recomposition.
 * Once saveThemePreset stores a new trio, the filled button moves to that preset while the dialog
 * stays open. Picking the preset that is already marked, or Done, only dismisses.
 */
package com.solrivia.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.solrivia.app.AppGraph
import com.solrivia.app.ui.common.TvButton
import com.solrivia.app.ui.common.TvOutlinedButton
import com.solrivia.app.ui.theme.ThemeOptions
import kotlinx.coroutines.launch

/**
 * The named theme presets (Setup's "Theme" button): picking one stores its background, accent
 * and selection together through [saveThemePreset]; the theme follows the prefs, so it shows at
 * once.
 */
@Composable
fun ThemePresetDialog(graph: AppGraph, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val background by graph.prefs.themeBackground.collectAsState(initial = ThemeOptions.BACKGROUND_DEFAULT)
    // Accent and selection start empty until their prefs emit; if presetFor finds no preset for
    // the values, current is null and every preset is drawn outlined.
    val accent by graph.prefs.themeAccent.collectAsState(initial = "")
    val selection by graph.prefs.themeSelection.collectAsState(initial = "")
    val current = ThemeOptions.presetFor(background, accent, selection)
    val firstFocus = remember { FocusRequester() }
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 8.dp,
        ) {
            Column(Modifier.widthIn(max = 520.dp).padding(20.dp)) {
                Text("Theme", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onSurface)
                Spacer(Modifier.height(12.dp))
                // weight with fill = false lets the list take only its content height, capped at
                // the space left, so a long list scrolls and Done stays on screen.
                Column(
                    Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    ThemeOptions.presets.forEachIndexed { i, preset ->
                        val modifier = if (i == 0) Modifier.focusRequester(firstFocus) else Modifier
                        if (preset.key == current?.key) {
                            TvButton(onClick = onDismiss, modifier = modifier.fillMaxWidth()) { Text(preset.label) }
                        } else {
                            // The save is a suspend call run in the dialog's remembered scope,
                            // which is cancelled if the dialog leaves the composition.
                            TvOutlinedButton(
                                onClick = { scope.launch { saveThemePreset(graph, preset) } },
                                modifier = modifier.fillMaxWidth(),
                            ) { Text(preset.label) }
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
                TvButton(onClick = onDismiss) { Text("Done") }
            }
        }
        // Runs once per dialog; runCatching absorbs the exception requestFocus throws when
        // firstFocus is not attached, as happens when there are no presets.
        LaunchedEffect(Unit) { runCatching { firstFocus.requestFocus() } }
    }
}
