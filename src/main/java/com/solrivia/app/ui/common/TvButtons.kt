package com.solrivia.app.ui.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Shared by the three TV buttons so a row of mixed buttons lines up. */
private val TvButtonShape = RoundedCornerShape(10.dp)

/** How much a focused button grows, on top of its ring, so focus reads from across the room. */
private const val TV_FOCUS_SCALE = 1.05f

/**
 * The app's primary button, usable with a remote: a filled accent button that grows and gets the
 * focus ring while it holds focus. On a phone it behaves like a plain M3 [Button].
 */
@Composable
fun TvButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val fill = MaterialTheme.colorScheme.primary
    Button(
        onClick = onClick,
        modifier = modifier.scale(if (focused) TV_FOCUS_SCALE else 1f),
        enabled = enabled,
        shape = TvButtonShape,
        colors = ButtonDefaults.buttonColors(containerColor = fill, contentColor = MaterialTheme.colorScheme.onPrimary),
        // The accent fill is the same focused or not; the ring and the scale mark focus.
        border = if (focused) BorderStroke(TV_FOCUS_RING_WIDTH, tvFocusRingColor(fill)) else null,
        interactionSource = interaction,
        content = content,
    )
}

/**
 * The secondary button: outlined and transparent at rest; focused, it fills with the raised
 * surface, swaps its outline for the focus ring and grows.
 */
@Composable
fun TvOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val scheme = MaterialTheme.colorScheme
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.scale(if (focused) TV_FOCUS_SCALE else 1f),
        enabled = enabled,
        shape = TvButtonShape,
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = if (focused) scheme.surfaceVariant else Color.Transparent,
            contentColor = scheme.onSurface,
        ),
        border = if (focused) {
            BorderStroke(TV_FOCUS_RING_WIDTH, tvFocusRingColor(scheme.surfaceVariant))
        } else {
            // Dimmed outline while disabled, so a locked button reads as such.
            BorderStroke(1.dp, scheme.onSurfaceVariant.copy(alpha = if (enabled) 0.6f else 0.25f))
        },
        interactionSource = interaction,
        content = content,
    )
}

/**
 * The least prominent button (Cancel, Back, Close): accent text without a frame at rest; focused,
 * it fills with the raised surface, gets the focus ring and grows.
 */
@Composable
fun TvTextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val scheme = MaterialTheme.colorScheme
    TextButton(
        onClick = onClick,
        modifier = modifier.scale(if (focused) TV_FOCUS_SCALE else 1f),
        enabled = enabled,
        shape = TvButtonShape,
        colors = ButtonDefaults.textButtonColors(
            containerColor = if (focused) scheme.surfaceVariant else Color.Transparent,
            // The accent may be dark on the raised surface, so focused text uses onSurface.
            contentColor = if (focused) scheme.onSurface else scheme.primary,
        ),
        border = if (focused) BorderStroke(TV_FOCUS_RING_WIDTH, tvFocusRingColor(scheme.surfaceVariant)) else null,
        interactionSource = interaction,
        content = content,
    )
}
