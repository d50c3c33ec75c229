package com.solrivia.app.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solrivia.app.AppGraph
import com.solrivia.app.data.parental.ParentalPin
import com.solrivia.app.ui.common.PinDialog
import com.solrivia.app.ui.common.PinDialogMode
import com.solrivia.app.ui.common.TvOutlinedButton
import com.solrivia.app.ui.common.rememberParentalGate
import kotlinx.coroutines.launch

/**
 * Settings › Parental controls: set or change the PIN, lock the session again, scramble the
 * keypad, review hidden items, and clear locks, hides or everything. Every change past the PIN
 * itself goes through the parental gate (the PIN, or creating one when none is set).
 */
@Composable
fun ParentalControlsPage(graph: AppGraph) {
    val scope = rememberCoroutineScope()
    val gate = rememberParentalGate(graph)
    val hasPin by graph.parental.hasPin.collectAsState(initial = false)
    val unlocked by graph.parentalSession.unlocked.collectAsState()
    val scramblePad = graph.parental.scramblePad.collectAsState(initial = false)
    // Open while a new PIN is being typed after the old one was accepted.
    var changing by remember { mutableStateOf(false) }
    var showHidden by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }

    SectionHeader(
        "Parental controls",
        "Lock or hide channels and categories from their menus. The PIN unlocks them until the app closes.",
    )

    SettingRow("Parental PIN", if (hasPin) "A PIN is set." else "No PIN is set yet.") {
        // Without a PIN the gate itself asks for a new one; with one it checks the old PIN first.
        TvOutlinedButton(onClick = {
            // Read at the press: once the gate has stored a new PIN, hasPin turns true.
            val had = hasPin
            gate.require { if (had) changing = true else status = "PIN set." }
        }) {
            Text(if (hasPin) "Change PIN" else "Set PIN")
        }
    }
    if (hasPin) {
        SettingRow("Session", if (unlocked) "Unlocked until the app closes." else "Locked.") {
            if (unlocked) TvOutlinedButton(onClick = { graph.parentalSession.clear() }) { Text("Lock now") }
        }
    }
    SettingRow("Scramble the keypad", if (isScramblePadOn(scramblePad)) "On: digits move each time" else "Off") {
        TvOutlinedButton(onClick = { gate.require { scope.launch { toggleScramblePad(graph, scramblePad) } } }) {
            Text(if (isScramblePadOn(scramblePad)) "Turn off" else "Turn on")
        }
    }

    Spacer(Modifier.height(12.dp))
    SettingRow("Hidden items", "Channels and categories hidden from the lists.") {
        TvOutlinedButton(onClick = { gate.require { showHidden = true } }) { Text("Review") }
    }
    SettingRow("Clear all locks") {
        TvOutlinedButton(onClick = {
            gate.require { scope.launch { clearAllLockedParentalControls(graph); status = "All locks cleared." } }
        }) { Text("Clear locks") }
    }
    SettingRow("Show all hidden items") {
        TvOutlinedButton(onClick = {
            gate.require { scope.launch { clearAllHiddenParentalControls(graph); status = "Hidden items shown again." } }
        }) { Text("Show all") }
    }
    SettingRow("Reset parental controls", "Clears every lock, hide and the PIN.") {
        TvOutlinedButton(onClick = {
            gate.require {
                scope.launch {
                    clearAllParentalControls(graph)
                    graph.parentalSession.clear()
                    status = "Parental controls reset."
                }
            }
        }) { Text("Reset") }
    }
    status?.let { Hint(it) }

    gate.Host("Choose a PIN for parental controls.")
    if (changing) {
        PinDialog(
            title = "New parental PIN",
            mode = PinDialogMode.CREATE,
            shuffle = scramblePad.value,
            onDismiss = { changing = false },
            onCreated = { pin ->
                changing = false
                scope.launch {
                    graph.parental.setPin(ParentalPin.create(pin))
                    status = "PIN changed."
                }
            },
        )
    }
    if (showHidden) {
        HiddenItemsDialog(graph) { showHidden = false }
    }
}
