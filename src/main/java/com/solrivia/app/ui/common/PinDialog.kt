package com.solrivia.app.ui.common

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay

/**
 * A numeric PIN entry dialog with an on-screen keypad.
 *
 * In [PinDialogMode.CREATE] the PIN is entered twice and reported through [onCreated] once both
 * entries match; in [PinDialogMode.VERIFY] it is checked with [onVerify]. Entry submits on the 4th
 * digit. After a wrong PIN, [onWrongPin] returns a cooldown in milliseconds during which the digit
 * keys are disabled. [shuffle] randomizes the digit positions, and the ✕ key dismisses the dialog.
 */
@Composable
fun PinDialog(
    title: String,
    mode: PinDialogMode,
    onDismiss: () -> Unit,
    onVerify: (String) -> Boolean = { false },
    onVerified: () -> Unit = {},
    onWrongPin: () -> Long = { 0L },
    onCreated: (String) -> Unit = {},
    prompt: String? = null,
    cooldownMillis: Long = 0L,
    shuffle: Boolean = false,
) {
    val pinLength = 4
    // Digit order, shuffled when [shuffle] is set. [remember(shuffle)] re-rolls only when the flag
    // changes, so the layout stays put while the user is typing.
    val digits = remember(shuffle) {
        val d = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0")
        if (shuffle) d.shuffled() else d
    }
    // ----- state -----
    var entry by remember { mutableStateOf("") }          // digits entered so far
    var firstPin by remember { mutableStateOf<String?>(null) } // CREATE pass-1 result
    var error by remember { mutableStateOf<String?>(null) }
    // Cooldown is anchored to a wall-clock deadline (System.currentTimeMillis), not a ticking counter.
    // [now] is a ticker that forces a recomposition so the countdown text updates. [cooling] is
    // derived from both.
    var cooldownUntil by remember {
        // Not keyed, so only the value of [cooldownMillis] at first composition is used. Later
        // cooldowns come from [onWrongPin].
        mutableLongStateOf(if (cooldownMillis > 0) System.currentTimeMillis() + cooldownMillis else 0L)
    }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Tick only while a cooldown is actually active; stop as soon as it clears.
    LaunchedEffect(cooldownUntil) {
        // Restarts whenever [cooldownUntil] changes. Polling every 250 ms bounds how stale the
        // countdown text can be.
        while (cooldownUntil > System.currentTimeMillis()) {
            now = System.currentTimeMillis()
            delay(250)
        }
        // One final update after the deadline passes, so [cooling] flips to false and the keys
        // re-enable.
        now = System.currentTimeMillis()
    }
    val cooling = cooldownUntil > now

    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // requestFocus throws if the requester isn't attached yet; such a failure is ignored and
        // leaves focus where it was.
        runCatching { focus.requestFocus() }
    }

    fun submit() {
        val pin = entry
        when (mode) {
            PinDialogMode.CREATE -> {
                val first = firstPin
                if (first == null) {
                    // The first pass is kept and the entry cleared. The prompt then switches to
                    // the confirm text because [firstPin] is non-null.
                    firstPin = pin
                    entry = ""
                    error = null
                } else if (first == pin) {
                    onCreated(pin)
                } else {
                    // A mismatch discards both passes, so the user restarts from the first entry.
                    firstPin = null
                    entry = ""
                    error = "PINs didn't match. Start again."
                }
            }
            PinDialogMode.VERIFY -> {
                if (onVerify(pin)) {
                    onVerified()
                } else {
                    entry = ""
                    // A result of zero or less applies no lockout, but the error is still shown.
                    val cd = onWrongPin()
                    if (cd > 0) {
                        cooldownUntil = System.currentTimeMillis() + cd
                        // Advancing [now] together with [cooldownUntil] makes [cooling] true in
                        // the same recomposition, so keys lock before the ticker effect restarts.
                        now = System.currentTimeMillis()
                    }
                    error = "Wrong PIN."
                }
            }
        }
    }

    fun press(c: Char) {
        // After a successful submit, [entry] stays full and is never cleared, so this guard
        // ignores further taps until the dialog goes away.
        if (cooling || entry.length >= pinLength) return
        error = null
        entry += c
        // Submits exactly once, on the digit that makes the entry full.
        if (entry.length == pinLength) submit()
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnBackPress = false),
    ) {
        // Back-press dismissal is turned off in the dialog properties and handled here instead.
        // Outside taps still go through onDismissRequest.
        BackHandler { onDismiss() }
        Column(
            modifier = Modifier
                .width(300.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surface)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(title, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(4.dp))
            Text(
                text = when {
                    // Branch order matters: the CREATE first pass must be tested before the
                    // general CREATE case.
                    mode == PinDialogMode.CREATE && firstPin == null -> "Enter a new 4-digit PIN"
                    mode == PinDialogMode.CREATE -> "Re-enter the PIN to confirm"
                    else -> prompt ?: "Enter your 4-digit PIN"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(16.dp))

            // 4 entry dots
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // The number of dots follows [pinLength], so it stays in step with the submit
                // length.
                repeat(pinLength) { i ->
                    Box(
                        Modifier
                            .size(14.dp)
                            .clip(CircleShape)
                            .background(
                                if (i < entry.length) MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.surfaceVariant,
                            ),
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            // Cooldown countdown takes precedence over the last error message.
            val shown = if (cooling) {
                // Rounds the remaining time up, so the last partial second shows "1s" rather than
                // "0s". For example, 2500 ms left gives 3s, 30000 ms gives 30s, and 999 ms gives 1s.
                val secs = (cooldownUntil - now + 999) / 1000
                "Too many tries. Wait ${secs}s."
            } else {
                error
            }
            if (shown != null) {
                Text(shown, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(8.dp))
            }

            // Keypad: the standard layout, with the (possibly shuffled) digits dropped in.
            //   1 2 3
            //   4 5 6
            //   7 8 9
            //   ⌫ d ✕      ← ⌫ backspace · d = tenth digit · ✕ dismiss
            val rows = listOf(
                digits.subList(0, 3),
                digits.subList(3, 6),
                digits.subList(6, 9),
                listOf("⌫", digits[9], "✕"),
            )
            rows.forEachIndexed { rowIndex, row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEachIndexed { colIndex, label ->
                        val keyMod = Modifier
                            .weight(1f)
                            .height(52.dp)
                            .let { if (rowIndex == 0 && colIndex == 0) it.focusRequester(focus) else it }
                        // Backspace isn't checked in [press], so only the disabled state stops it
                        // during cooldown.
                        TvOutlinedButton(
                            onClick = {
                                when (label) {
                                    "⌫" -> if (entry.isNotEmpty()) entry = entry.dropLast(1)
                                    "✕" -> onDismiss()       // visible escape from the dialog
                                    else -> press(label[0])
                                }
                            },
                            // ✕ dismiss stays live; everything else locks out during cooldown
                            enabled = if (label == "✕") true else !cooling,
                            modifier = keyMod,
                        ) { Text(label, fontSize = 18.sp) }
                    }
                }
                // Spacing goes only between rows, not after the last one.
                if (rowIndex < rows.lastIndex) Spacer(Modifier.height(8.dp))
            }
        }
    }
}
