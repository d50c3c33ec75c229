/*
 * Shows a modal device-limit picker that moves from a list of registered devices to a confirm
 * screen, then runs the caller's suspend removal. Three remembered values drive it: the device
 * awaiting confirmation picks which screen shows, a removing flag locks back, dismiss and both
 * buttons while the call runs, and the last error text is shown in red. The removal returns null
 * on success, which calls onRemoved; otherwise it returns a message. Row text comes from
 * deviceLabel, which joins non-blank fields with deviceTypeLabel and leaseLabel.
 */
package com.solrivia.app.ui.common

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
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
 * The device-limit picker: lists every registered device and removes one at a time so this
 * device can take its place.
 *
 * Removal takes two steps (pick, then confirm) so a stray OK click on a remote does not remove
 * a working device. After a successful removal [onRemoved] is called. An empty list still shows
 * the dialog.
 */
@Composable
internal fun CloudTvDeviceLimitDialog(
    limit: Int,
    devices: List<RegisteredDevice>,
    onRemove: suspend (RegisteredDevice) -> String?,
    onRemoved: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Null means the list screen is showing; non-null holds the device picked for the confirm
    // screen. A row click sets it, and back or "No, keep it" clears it.
    var confirming by remember { mutableStateOf<RegisteredDevice?>(null) }
    // True only while onRemove runs. Every dismiss path and both confirm buttons check it, so the
    // dialog cannot close or start a second removal in the middle of a call.
    var removing by remember { mutableStateOf(false) }
    // Error text from the last removal attempt.
    var failure by remember { mutableStateOf<String?>(null) }
    // This scope is cancelled when the dialog leaves composition, and that cancels any removal
    // still in flight.
    val scope = rememberCoroutineScope()

    // These requesters let each screen's LaunchedEffect put initial remote focus on a harmless
    // control: the first row or the keep button.
    val firstListItem = remember { FocusRequester() }
    val confirmCancel = remember { FocusRequester() }

    // Back-press and outside-click dismissal are turned off, so only the BackHandler below and the
    // Cancel button close the dialog, and onDismissRequest is ignored while removing.
    Dialog(
        onDismissRequest = { if (!removing) onDismiss() },
        properties = DialogProperties(
            dismissOnBackPress = false, dismissOnClickOutside = false,
        ),
    ) {
        // During a removal back does nothing. On the confirm screen it returns to the list and
        // clears the error; on the list it closes the dialog.
        BackHandler(enabled = true) {
            if (removing) return@BackHandler
            if (confirming != null) { confirming = null; failure = null } else onDismiss()
        }

        Surface(
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 8.dp,
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .widthIn(max = 560.dp)
                    .heightIn(max = 520.dp)
                    .padding(20.dp),
            ) {
                // Copying to a local val allows the non-null smart cast, and the removal coroutine
                // captures the device that was on screen when Remove was pressed.
                val current = confirming
                if (current == null) {
                    // ── step 1: the list ────────────────────────────────────────────────────
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            "Device limit reached",
                            style = MaterialTheme.typography.titleLarge,
                            modifier = Modifier.weight(1f),
                        )
                        TvTextButton(onClick = onDismiss) { Text("Cancel") }
                    }
                    // The plural suffix gives "1 device" for limit 1 and "3 devices" for limit 3.
                    Text(
                        "This subscription allows $limit device${if (limit == 1) "" else "s"} and all of them " +
                            "are in use. Pick one to remove and this device takes its place. The removed device " +
                            "keeps playing until it next checks in.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                    failure?.let {
                        Text(
                            it, style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.padding(top = 6.dp),
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    // With no devices only this hint appears, and the scroll column below renders
                    // empty.
                    if (devices.isEmpty()) {
                        Text(
                            "No other devices are listed. Press Cancel, then OK on the " +
                                "channel to try again.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // weight with fill = false lets the list take no more than its content height,
                    // up to the space left under the 520dp cap, and scroll past that, so the
                    // heading stays visible.
                    Column(
                        Modifier
                            .weight(1f, fill = false)
                            .verticalScroll(rememberScrollState()),
                    ) {
                        // Only index 0 is attached to firstListItem, which gives the list a single
                        // focus target.
                        devices.forEachIndexed { index, device ->
                            ListRow(
                                label = deviceLabel(device),
                                selected = false,
                                onClick = { failure = null; confirming = device },
                                modifier = if (index == 0) Modifier.focusRequester(firstListItem) else Modifier,
                            )
                        }
                    }
                    // This runs each time the list branch enters composition, both on open and on
                    // return from the confirm screen. runCatching absorbs any exception from
                    // requestFocus, for example when the list is empty and no row holds
                    // firstListItem.
                    LaunchedEffect(Unit) { runCatching { firstListItem.requestFocus() } }
                } else {
                    // ── step 2: the one-click guard ─────────────────────────────────────────
                    Text(
                        "Remove this device?",
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        deviceLabel(current),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        "It loses its slot the next time it checks in. Anyone watching on it " +
                            "will need a free slot to continue.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                    failure?.let {
                        Text(
                            it, style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.padding(top = 6.dp),
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TvOutlinedButton(
                            enabled = !removing,
                            onClick = { if (!removing) { confirming = null; failure = null } },
                            modifier = Modifier.focusRequester(confirmCancel),
                        ) { Text("No, keep it") }
                        TvButton(
                            enabled = !removing,
                            onClick = {
                                if (removing) return@TvButton
                                removing = true
                                failure = null
                                scope.launch {
                                    // finally resets removing even if onRemove throws or is
                                    // cancelled. The buttons unlock in every case, and an
                                    // exception still propagates out of launch.
                                    val error = try {
                                        onRemove(current)
                                    } finally {
                                        removing = false
                                    }
                                    // On failure the confirm screen stays up with the message and
                                    // the buttons enabled, so the user can retry or back out.
                                    if (error == null) onRemoved() else failure = error
                                }
                            },
                        ) { Text(if (removing) "Removing…" else "Remove") }
                    }
                    // Focus starts on "No, keep it", so a repeated OK press from the list step
                    // lands on the safe choice instead of Remove.
                    LaunchedEffect(Unit) { runCatching { confirmCancel.requestFocus() } }
                }
            }
        }
    }
}

/** Type, model, IP, app version and lease, e.g. "Android TV  ·  NVIDIA SHIELD  ·  app 1.4  ·  lease ends in 9 d 4 h". */
fun deviceLabel(d: RegisteredDevice): String = buildList {
    // Blank fields are skipped so no empty separators appear, and the lease part is always added,
    // so the label is never empty. For example, type "_firetv", blank model and ip, appVersion
    // "2.0" and 90 s left give "Fire TV  ·  app 2.0  ·  lease ends in 1 min".
    deviceTypeLabel(d.type).takeIf { it.isNotBlank() }?.let(::add)
    d.model.takeIf { it.isNotBlank() }?.let(::add)
    d.ip.takeIf { it.isNotBlank() }?.let(::add)
    d.appVersion.takeIf { it.isNotBlank() }?.let { add("app $it") }
    add(leaseLabel(d.leaseLeftSec))
}.joinToString("  ·  ")

/**
 * Known types are matched case-insensitively. The fallback works on the raw value, so "_Roku_Box"
 * becomes "Roku Box", keeping its case.
 */
fun deviceTypeLabel(type: String): String =
    when (type.lowercase()) {
        "_androidtv" -> "Android TV"
        "_applehandheld" -> "iPhone"
        "_ipad" -> "iPad"
        "_apple_tv" -> "Apple TV"
        "_android_tablet" -> "Android tablet"
        "_androidhandheld" -> "Android phone"
        "_firetv" -> "Fire TV"
        else -> type.trim('_').replace('_', ' ').trim()   // unknown types: readable form of the raw value
    }

/**
 * Picks the coarsest whole unit and truncates rather than rounds: 7199 s gives "1 h", and 792000 s
 * gives 9 days (777600 s) with 14400 s left over, so "9 d 4 h".
 */
fun leaseLabel(leaseLeftSec: Long): String {
    // Zero and negative values both read as ended.
    if (leaseLeftSec <= 0) return "lease ended"
    val minutes = leaseLeftSec / 60
    return when {
        // coerceAtLeast turns 1 to 59 s into "1 min" instead of "0 min".
        leaseLeftSec < 3600 -> "lease ends in ${minutes.coerceAtLeast(1)} min"
        leaseLeftSec < 86_400 -> "lease ends in ${leaseLeftSec / 3600} h"
        else -> "lease ends in ${leaseLeftSec / 86_400} d ${(leaseLeftSec % 86_400) / 3600} h"
    }
}
