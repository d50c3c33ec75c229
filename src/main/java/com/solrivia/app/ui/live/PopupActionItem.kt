/*
 * Draws one row of a lazy popup list from a label-action pair, with a click running that pair's
 * action.
 */
package com.solrivia.app.ui.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.PopupActionItem(
    index: Int,
    items: List<Pair<String, () -> Unit>>,
    focus: Int,
    tappable: Boolean,
) {
    // Throws if index is outside items.
    val (label, action) = items[index]
    // Only the row whose index equals focus is shown focused, so a negative focus highlights none;
    // the row is never checked.
    PanelRow(
        label = label,
        focused = index == focus,
        checked = false,
        tappable = tappable,
        onClick = action,
    )
}
