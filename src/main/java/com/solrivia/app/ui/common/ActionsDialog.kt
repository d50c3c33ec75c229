package com.solrivia.app.ui.common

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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

/**
 * An options menu for one item: its [title] over one row per action. Each action's lambda runs
 * as given; the callers close the menu from it.
 *
 * When a held OK opened the menu ([viaLongPress]), that OK is still down as the menu appears and
 * its repeats and release land here: they are swallowed, so the release doesn't pick the first
 * action, and [onHeldOkReleased] reports the release.
 */
@Composable
fun ActionsDialog(
    title: String,
    actions: List<Pair<String, () -> Unit>>,
    onDismiss: () -> Unit,
    viaLongPress: Boolean = false,
    onHeldOkReleased: () -> Unit = {},
) {
    // Only the press that opened the menu is swallowed; later OK presses act normally.
    var swallowOk by remember { mutableStateOf(viaLongPress) }
    val first = remember { FocusRequester() }
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 8.dp,
        ) {
            Column(
                Modifier
                    .widthIn(min = 280.dp, max = 520.dp)
                    .onPreviewKeyEvent { ev ->
                        val ok = ev.key == Key.DirectionCenter || ev.key == Key.Enter
                        if (!swallowOk || !ok) return@onPreviewKeyEvent false
                        if (ev.type == KeyEventType.KeyUp) {
                            swallowOk = false
                            onHeldOkReleased()
                        }
                        true
                    }
                    .padding(20.dp),
            ) {
                Text(
                    title,
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(12.dp))
                Column(
                    Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    actions.forEachIndexed { index, (label, action) ->
                        ListRow(
                            label = label,
                            selected = false,
                            onClick = action,
                            modifier = if (index == 0) Modifier.focusRequester(first) else Modifier,
                        )
                    }
                }
            }
        }
        // An empty action list leaves the requester unattached; requestFocus then throws, which is
        // ignored.
        LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
    }
}

/**
 * The one-action menu of a tile (remove from a Home row, favourite a channel): an
 * [ActionsDialog] with the single [actionLabel].
 */
@Composable
fun TileMenuDialog(
    title: String,
    actionLabel: String,
    onAction: () -> Unit,
    onDismiss: () -> Unit,
    viaLongPress: Boolean = false,
    onHeldOkReleased: () -> Unit = {},
) {
    ActionsDialog(title, listOf(actionLabel to onAction), onDismiss, viaLongPress, onHeldOkReleased)
}
