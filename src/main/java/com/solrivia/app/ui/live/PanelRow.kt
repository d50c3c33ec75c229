package com.solrivia.app.ui.live

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * One row of the live player's side panels (categories, channels, action lists). The panels keep
 * their own D-pad cursor, so [focused] is drawn from the caller's index rather than from Compose
 * focus; [checked] marks the current choice (the selected category, the playing channel). Rows
 * answer taps only when [tappable] (touch layouts); a long tap runs [onLongClick] when given.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun PanelRow(
    label: String,
    focused: Boolean,
    checked: Boolean,
    tappable: Boolean,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    subtitle: String? = null,
) {
    val shape = RoundedCornerShape(8.dp)
    // Focus wins over the check mark, so the D-pad cursor is always visible.
    val bg = when {
        focused -> MaterialTheme.colorScheme.primary.copy(alpha = 0.45f)
        checked -> MaterialTheme.colorScheme.primary.copy(alpha = 0.18f)
        else -> Color.Transparent
    }
    val base = Modifier
        .fillMaxWidth()
        .heightIn(min = 40.dp)
        .clip(shape)
        .background(bg)
    Box(
        modifier = (if (tappable) base.combinedClickable(onClick = onClick, onLongClick = onLongClick) else base)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        androidx.compose.foundation.layout.Column {
            Text(
                label,
                color = if (focused || checked) Color.White else Color.White.copy(alpha = 0.8f),
                fontWeight = if (checked) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyLarge,
            )
            subtitle?.takeIf { it.isNotBlank() }?.let {
                Text(
                    it,
                    color = Color.White.copy(alpha = 0.6f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
