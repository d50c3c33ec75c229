package com.solrivia.app.ui.common

import androidx.compose.foundation.border
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import com.solrivia.app.ui.theme.LocalFocusColor
import com.solrivia.app.ui.theme.focusRingOver

/** Width of the ring drawn around the element that holds the remote's focus. */
internal val TV_FOCUS_RING_WIDTH = 2.dp

/**
 * The focus ring colour for an element filled with [fill]: the user's selection colour
 * ([LocalFocusColor]) when it stands out against both the fill and the screen background, else
 * white or black (see [focusRingOver]).
 */
@Composable
internal fun tvFocusRingColor(fill: Color): Color =
    focusRingOver(fill, MaterialTheme.colorScheme.background, LocalFocusColor.current)

/**
 * Draws the focus ring along [shape] while the focus target after this modifier holds focus, so a
 * D-pad user can see where OK will land. Place it before the `clickable`/`focusable` it marks.
 * Nothing is drawn while unfocused, so the layout never shifts.
 */
fun Modifier.tvFocusRing(shape: Shape): Modifier = composed {
    var focused by remember { mutableStateOf(false) }
    // A focused row is filled with surfaceVariant (see the rail and list rows), so the ring is
    // checked against that.
    val ring = tvFocusRingColor(MaterialTheme.colorScheme.surfaceVariant)
    this
        .onFocusChanged { focused = it.isFocused }
        .then(if (focused) Modifier.border(TV_FOCUS_RING_WIDTH, ring, shape) else Modifier)
}
