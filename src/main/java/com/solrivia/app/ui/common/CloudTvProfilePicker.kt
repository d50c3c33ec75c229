/*
 * Shows a modal dialog that lists a CloudTV account's profiles and reports the chosen one through
 * onPick. Three remembered values drive it: pinFor picks which of two views renders (the profile
 * list or PIN entry for one locked profile), while pin and wrong hold the typed digits and the
 * error flag. Every path back to the list resets all three together. Nothing here closes the
 * dialog after onPick; that is left to the caller, as is dismissal through onDismiss.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.solrivia.app.data.cloudtv.CtProfile

/**
 * Lets the user pick which profile of a CloudTV account to use on this device.
 * Locked profiles require their PIN before they can be picked.
 */
@Composable
fun CloudTvProfilePickerDialog(
    profiles: List<CtProfile>,
    accountName: String,
    current: String? = "",
    onPick: (CtProfile) -> Unit,
    onDismiss: () -> Unit,
) {
    // Null means the list view is shown; a non-null profile means PIN entry for that locked
    // profile.
    var pinFor by remember { mutableStateOf<CtProfile?>(null) }
    var pin by remember { mutableStateOf("") }
    // Set when Unlock is pressed with a mismatched PIN; cleared by any edit to the field or when
    // leaving the PIN view.
    var wrong by remember { mutableStateOf(false) }
    // Attached only to the first row, so it has no target when profiles is empty.
    val firstItem = remember { FocusRequester() }

    // Back presses and outside taps are turned off here so the BackHandler below can step from PIN
    // entry back to the list instead of closing the whole dialog.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
    ) {
        // Back leaves the PIN entry first; from the list it dismisses the dialog.
        BackHandler { if (pinFor != null) { pinFor = null; pin = ""; wrong = false } else onDismiss() }
        Surface(
            shape = RoundedCornerShape(12.dp),
            tonalElevation = 8.dp,
            color = MaterialTheme.colorScheme.surface,
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .widthIn(max = 520.dp)
                    .heightIn(max = 520.dp)
                    .padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Copied into a local val so the non-null smart cast holds inside the PIN branch's
                // lambdas, which a delegated var would not allow.
                val per = pinFor
                if (per == null) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("Who's watching?", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                        TvTextButton(onDismiss) { Icon(Icons.Default.Close, contentDescription = "Close") }
                    }
                    Text(
                        "$accountName has more than one profile. Favorites on this device follow the one you pick (you can change it in Settings).",
                        modifier = Modifier.padding(top = 4.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(10.dp))
                    Column(
                        modifier = Modifier.verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        profiles.forEachIndexed { index, p ->
                            val label = if (p.locked) "${p.name}  🔒" else p.name
                            // A row is marked selected only when its id equals current.
                            ListRow(
                                label = label,
                                selected = p.id == current,
                                onClick = {
                                    if (p.locked) { pinFor = p; pin = ""; wrong = false } else onPick(p)
                                },
                                // The first row takes the initial focus.
                                modifier = if (index == 0) Modifier.focusRequester(firstItem) else Modifier,
                            )
                        }
                    }
                    // Keyed on Unit, so it runs each time the list branch enters composition,
                    // including after returning from PIN entry. runCatching absorbs the exception
                    // requestFocus throws when no row carries the requester, as with an empty
                    // list.
                    LaunchedEffect(Unit) { runCatching { firstItem.requestFocus() } }
                } else {
                    Text("Enter the PIN for ${per.name}", style = MaterialTheme.typography.titleLarge)
                    Spacer(Modifier.height(10.dp))
                    // Keeps only digits, at most 8 of them; for example, typing "12a345678901"
                    // stores "12345678". Any edit also clears the error.
                    TvTextField(pin, { pin = it.filter { c -> c.isDigit() }.take(8); wrong = false }, "PIN", Modifier.fillMaxWidth(), true)
                    if (wrong) Text("Wrong PIN", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Compares against the profile's pin with surrounding whitespace trimmed,
                        // so a stored " 1234 " matches the typed "1234". The typed value can never
                        // contain whitespace. The button is also disabled while the field is
                        // empty, so the isNotEmpty check repeats that guard.
                        TvButton(onClick = { if (pin.isNotEmpty() && pin == per.pin.trim()) onPick(per) else wrong = true }, enabled = pin.isNotEmpty()) { Text("Unlock & pick") }
                        // Performs the same reset as the BackHandler, returning to the list.
                        TvOutlinedButton(onClick = { pinFor = null; pin = ""; wrong = false }) { Text("Back") }
                    }
                }
            }
        }
    }
}
