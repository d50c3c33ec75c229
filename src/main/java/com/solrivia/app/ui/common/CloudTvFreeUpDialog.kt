/*
 * Shows a dialog where the user ticks registered devices and removes them through a
 * caller-supplied suspending callback. Ticked uuids, a busy flag and a failure message are
 * remembered state read by the rows, buttons and body text. Clicking Remove sets busy, which
 * blocks dismissal, row toggling and a second removal until the callback returns. The callback's
 * error, or else the caller's load error, is shown under the body. freeUpBody and removeLabel are
 * pure text helpers fed the screen count and the ticked count.
 */
package com.solrivia.app.ui.common

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.solrivia.app.data.cloudtv.RegisteredDevice
import kotlinx.coroutines.launch

/**
 * Remove registered CloudTV devices to free screens.
 *
 * Tick the devices you want to remove and click Remove. Only the selected
 * devices are removed; the rest are never touched. Nothing is pre-selected.
 *
 * @param devices null = loading; empty = no other devices are registered.
 * @param onRemove removes the given device uuids; returns null on success, else an error message.
 */
@Composable
fun CloudTvFreeUpDialog(
    screens: Int,
    devices: List<RegisteredDevice>?,
    loadError: String?,
    onRemove: suspend (List<String>) -> String?,
    onDismiss: () -> Unit,
) {
    // The devices ticked for removal, by uuid. Starts empty.
    var ticked by remember { mutableStateOf<Set<String>>(emptySet()) }
    // True from the moment Remove is clicked until onRemove returns or throws.
    var busy by remember { mutableStateOf(false) }
    // Error text returned by the last onRemove; cleared when a row is toggled or a new removal
    // starts.
    var failure by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Initial focus targets: the first device row, or Cancel when there are no devices.
    val firstItem = remember { FocusRequester() }
    val cancelFocus = remember { FocusRequester() }

    // Dismissing is blocked while a removal is running.
    val cancel: () -> Unit = { if (!busy) onDismiss() }

    // With the built-in back and outside-click dismissal turned off, closing goes through cancel,
    // so the busy check applies.
    Dialog(
        onDismissRequest = cancel,
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
    ) {
        // Back goes through the same busy check.
        BackHandler(onBack = cancel)
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 8.dp,
        ) {
            // Caps the dialog at 560 by 520 dp, so a long device list scrolls in the inner column.
            Column(modifier = Modifier.fillMaxWidth().widthIn(max = 560.dp).heightIn(max = 520.dp).padding(20.dp)) {
                Text("Free up screens", style = MaterialTheme.typography.titleLarge)
                Text(
                    freeUpBody(screens, ticked.size),
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                (failure ?: loadError)?.let { error ->
                    Text(
                        error,
                        modifier = Modifier.padding(top = 6.dp),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Spacer(Modifier.height(10.dp))

                // A non-empty list needs no message here; an empty list with a load error shows
                // only the error line above.
                when {
                    devices == null -> Text(
                        "Loading devices…",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    devices.isEmpty() && loadError == null -> Text(
                        "No other devices are using this subscription.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Only as tall as the rows need, up to the space left.
                Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                    (devices ?: emptyList()).forEachIndexed { index, device ->
                        val selected = device.uuid in ticked
                        // The tick glyph in the label mirrors the selected flag, so the state can
                        // be read from the text as well.
                        ListRow(
                            label = (if (selected) "☑  " else "☐  ") + deviceLabel(device),
                            selected = selected,
                            modifier = if (index == 0) Modifier.focusRequester(firstItem) else Modifier,
                            onClick = {
                                if (!busy) {
                                    // Changing the selection clears a stale removal error.
                                    failure = null
                                    // Toggles this uuid: ticking twice leaves the set as it was.
                                    ticked = if (selected) ticked - device.uuid else ticked + device.uuid
                                }
                            },
                        )
                    }
                }

                Spacer(Modifier.height(12.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Disabled while busy, matching the busy check inside cancel.
                    TvOutlinedButton(
                        onClick = cancel,
                        enabled = !busy,
                        modifier = Modifier.focusRequester(cancelFocus),
                    ) { Text("Cancel") }
                    // onClick repeats the enabled check, so a click that arrives before
                    // recomposition still cannot start a second removal.
                    TvButton(
                        enabled = !busy && ticked.isNotEmpty(),
                        onClick = {
                            if (!busy && ticked.isNotEmpty()) {
                                // Set before launching, so the guard above turns away any further
                                // clicks while the coroutine runs.
                                busy = true
                                failure = null
                                // Copies the selection as it was at click time, because ticked is
                                // replaced as the user toggles rows.
                                val chosen = ticked.toList()
                                scope.launch {
                                    // The finally resets busy even if onRemove throws; the
                                    // exception then propagates out of the launched coroutine.
                                    val error = try {
                                        onRemove(chosen)
                                    } finally {
                                        busy = false
                                    }
                                    // On success failure stays null and ticked is left unchanged.
                                    if (error != null) failure = error
                                }
                            }
                        },
                    ) { Text(removeLabel(ticked.size, busy)) }
                }

                // Once the device list has loaded, focus the first row, or Cancel when there are
                // no devices. Guarded, since the target may not be attached yet.
                LaunchedEffect(devices) {
                    // Still loading, so there is no row or focus target to pick yet.
                    if (devices == null) return@LaunchedEffect
                    // Any exception from requestFocus is caught and dropped, leaving focus where
                    // it was.
                    runCatching {
                        if (devices.isNotEmpty()) firstItem.requestFocus() else cancelFocus.requestFocus()
                    }
                }
            }
        }
    }
}

/**
 * For example, with screens 0 and ticked 2, status is the every-slot-in-use sentence, after is 0 +
 * 2 = 2, and the result ends "After removing 2 devices it can show 2 screens."
 */
fun freeUpBody(screens: Int, ticked: Int): String {
    // Explains how many screens this device has now and after removing the ticked devices.
    val status = when {
        // Only an exact 0 gets this wording; every other value, including 1, goes to the count
        // sentence below.
        screens == 0 -> "Every slot is in use, so this device has no screen right now."
        else -> "This device can show $screens screen${if (screens == 1) "" else "s"} right now."
    }
    // Zero ticked gives an instruction rather than a projection.
    val outcome = if (ticked == 0) {
        "Tick the devices to remove. Each one frees a screen."
    } else {
        val freed = if (ticked == 1) "1 device" else "$ticked devices"
        // The projection counts one extra screen per ticked device.
        val after = screens + ticked
        "After removing $freed it can show $after screen${if (after == 1) "" else "s"}."
    }
    // The note about removed devices is appended in every case.
    return "$status $outcome A removed device keeps playing until it next checks in."
}

/**
 * busy wins over the count, so the label reads "Removing…" whatever is ticked.
 */
fun removeLabel(ticked: Int, busy: Boolean): String = when {
    busy -> "Removing…"
    // 0 and 1 both read plain "Remove"; 3 ticked reads "Remove 3".
    ticked <= 1 -> "Remove"
    else -> "Remove $ticked"
}
