/*
 * Renders one picker row from a (tag, label) pair, marks the row whose tag equals currentTag with
 * a check, highlights the focused index and reports taps by index.
 */
package com.solrivia.app.ui.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class EpgPickerPanelItem(
    private val rows: List<Pair<String, String>>,
    private val currentTag: String,
    private val focus: Int,
    private val tappable: Boolean,
    private val onPick: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        val (tag, label) = rows[idx]
        // An empty tag never gets the check mark, even when currentTag is empty too.
        val mark = if (tag.isNotEmpty() && tag == currentTag) "✓  " else ""
        CatchupRow(
            label = mark + label,
            channelName = tag,
            selected = idx == focus,
            tappable = tappable,
            onClick = { onPick(idx) },
        )
    }
}
