/*
 * Tells which player this series uses, built from the engine view model's label for the series
 * key.
 */
package com.solrivia.app.ui.details

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.solrivia.app.playback.VodEngineViewModel
import com.solrivia.app.playback.engine.VodEngineKey

@Composable
internal fun RowScope.PlayerLabelContent(vodVm: VodEngineViewModel, seriesKey: VodEngineKey) {
    // removePrefix leaves the label unchanged when it lacks the "Player: " prefix, so no text is
    // lost.
    Text("Player for this series: " + vodVm.label(seriesKey).removePrefix("Player: "))
}
