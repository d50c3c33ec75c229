/*
 * Draws a clickable rounded Surface coloured from the theme: primary and onPrimary when selected,
 * surfaceVariant and onSurfaceVariant otherwise. The Surface's enabled flag blocks clicks. When
 * disabled, the label's own colour becomes onSurfaceVariant at 40% alpha. When enabled, the label
 * keeps Color.Unspecified, so it takes the Surface's content colour. The 8 dp end padding spaces
 * the chips in a Row.
 */
package com.solrivia.app.ui.sports

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * One selectable pill of the sports screen's filter rows (days, leagues, layouts, retry). A
 * disabled chip is drawn dimmed and ignores clicks.
 */
@Composable
internal fun Chip(label: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    Surface(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        color = if (selected) colors.primary else colors.surfaceVariant,
        contentColor = if (selected) colors.onPrimary else colors.onSurfaceVariant,
        modifier = Modifier.padding(end = 8.dp),
    ) {
        Text(
            label,
            style = MaterialTheme.typography.labelLarge,
            color = if (enabled) androidx.compose.ui.graphics.Color.Unspecified else colors.onSurfaceVariant.copy(alpha = 0.4f),
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
        )
    }
}
