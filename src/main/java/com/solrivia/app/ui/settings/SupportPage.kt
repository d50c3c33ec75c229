/*
 * Shows the support part of settings, where the user starts a diagnostic log, follows it while it
 * records and sends, and sees the code of the last sent log while it is still kept. SupportPage
 * reads graph.diag.state and graph.diag.lastSent as Compose state and picks one row from the
 * active, recording and sending flags. Starting a log takes two dialogs: SupportReasonDialog sets
 * pickedReason, then the text dialog calls graph.diag.begin in a coroutine. The local starting
 * flag blocks a second start until begin returns, and any string begin returns is shown as the
 * error in the idle row.
 */
package com.solrivia.app.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.solrivia.app.AppGraph
import com.solrivia.app.data.diag.DiagKey
import com.solrivia.app.data.diag.DiagSession
import com.solrivia.app.ui.common.TvButton
import com.solrivia.app.ui.common.TvOutlinedButton
import com.solrivia.app.ui.common.TvTextEditDialog
import com.solrivia.app.ui.common.formatClock
import com.solrivia.app.ui.details.requestFocusRetrying

import java.text.DateFormat
import java.util.Date

import kotlinx.coroutines.launch

/**
 * Longer descriptions are cut to this many characters with take before they reach begin; shorter
 * text passes unchanged.
 */
const val SUPPORT_DETAIL_MAX_CHARS = 120

// How long support can read a sent log, measured from when the log started (7 days).
const val SUPPORT_LOG_KEPT_MS = 604_800_000L

// Whether support can still read a sent log, measured from when the log started.
fun supportCodeStillKept(sent: DiagSession.Sent, nowMs: Long): Boolean =
    nowMs - sent.startedAtMs in 0 until SUPPORT_LOG_KEPT_MS

/**
 * Draws the support section; it keeps the dialog steps and the start guard as local remembered
 * state, so they reset if the page leaves composition.
 */
@Composable
fun SupportPage(graph: AppGraph) {
    // collectAsState with no initial value reads each StateFlow's current value, and the page
    // recomposes whenever either flow changes.
    val s by graph.diag.state.collectAsState()
    val lastSent by graph.diag.lastSent.collectAsState()
    val scope = rememberCoroutineScope()
    var starting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var askingReason by remember { mutableStateOf(false) }
    var pickedReason by remember { mutableStateOf<String?>(null) }

    SectionHeader(
        "Support",
        "If support asks for a log, start one here, give them the code it shows, then use the app as usual until the problem happens."
    )

    // In the idle row the subtitle shows the local error first, then the session's own message,
    // then the default text.
    if (!s.active) {
        SettingRow(
            title = "Support log",
            subtitle = error ?: s.message
                ?: "Turns on a log of this session and shows a code for support.",
            trailing = {
                TvOutlinedButton(onClick = {
                    if (!starting) {
                        // Clearing the old error here means a new attempt never shows a stale
                        // failure while the dialogs are open.
                        error = null
                        askingReason = true
                    }
                }) { Text(if (starting) "Starting…" else "Start support log") }
            }
        )
    } else {
        // An active session is checked in this order: recording, then sending, and otherwise
        // active but neither recording nor sending.
        if (s.recording) {
            SettingRow(
                title = "Support code ${DiagKey.display(s.key)}",
                subtitle = "Give this code to support. Logging since " +
                        "${formatClock(s.startedAtMs)}. The log is sent when you leave the " +
                        "app, or now.",
                trailing = {
                    TvButton(onClick = { graph.diag.sendNow() }) { Text("Send now") }
                    Spacer(Modifier.width(8.dp))
                    TvOutlinedButton(onClick = { graph.diag.discard() }) { Text("Stop") }
                }
            )
        } else if (s.sending) {
            SettingRow(
                title = "Sending the log…",
                subtitle = "Support code ${DiagKey.display(s.key)}."
            )
        } else {
            // This state still offers Send now and Stop, so the user can retry sending or drop the
            // log.
            SettingRow(
                title = "Log not sent yet (code ${DiagKey.display(s.key)})",
                subtitle = s.message ?: "Send it, or stop without sending the log.",
                trailing = {
                    TvButton(onClick = { graph.diag.sendNow() }) { Text("Send now") }
                    Spacer(Modifier.width(8.dp))
                    TvOutlinedButton(onClick = { graph.diag.discard() }) { Text("Stop") }
                }
            )
        }
    }

    // The last log sent, until its server-side deadline passes.
    val sent = lastSent
    // The row shows only when no session is active and the log is still kept. The time is read
    // during composition, so the row goes away only on a later recomposition. A start time later
    // than now gives a negative difference, which counts as not kept.
    if (!s.active && sent != null &&
        supportCodeStillKept(sent, System.currentTimeMillis())
    ) {
        // For example, a log started at T gives T + 604,800,000 ms, seven days later, formatted as
        // a medium date and short time.
        val keepUntil = sent.startedAtMs + SUPPORT_LOG_KEPT_MS
        SettingRow(
            title = "Last log sent: code ${DiagKey.display(sent.key)}",
            subtitle = "Support can read it until " + DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.SHORT
            ).format(Date(keepUntil)) + "."
        )
    }

    Spacer(Modifier.height(4.dp))
    Hint(
        "The log covers channel starts, buffering and errors, with your device model and " +
                "app version. Starting a log gives support your reason, this device's ID and " +
                "your account names, even if you stop it. Passwords and stream addresses are " +
                "removed from the log before it is sent, and all of it is deleted 7 days after " +
                "the log starts."
    )

    // Picking a reason closes this dialog and sets pickedReason, which opens the description
    // dialog below. Dismissing clears only askingReason, so no log starts.
    if (askingReason) {
        SupportReasonDialog(
            onPick = {
                askingReason = false
                pickedReason = it
            },
            onDismiss = { askingReason = false }
        )
    }

    // After a reason is picked, ask for an optional description, then start the log.
    pickedReason?.let { reason ->
        TvTextEditDialog(
            title = "$reason: what happens? (optional)",
            initial = "",
            numeric = false,
            hint = "A few words help support. Next or Done starts the log, " +
                    "Back cancels",
            onDismiss = { pickedReason = null },
            onSave = { text ->
                pickedReason = null
                if (!starting) {
                    // The flag is set before the launch so that a second Save while begin runs
                    // does nothing.
                    starting = true
                    scope.launch {
                        try {
                            // A null result clears the error and a non-null result is shown in the
                            // idle row once the session is inactive again.
                            error = graph.diag.begin(reason, text.take(SUPPORT_DETAIL_MAX_CHARS))
                        } finally {
                            // finally resets the flag even if begin throws or the coroutine is
                            // cancelled, so the button cannot stay stuck on Starting….
                            starting = false
                        }
                    }
                }
            }
        )
    }
}

/**
 * The order of this list sets the button order, and the first entry gets the initial focus in the
 * reason dialog.
 */
val SUPPORT_REASONS = listOf("Buffering", "Login issue", "Something else")

// Choose the reason here, then type how it happens in the edit dialog.
@Composable
private fun SupportReasonDialog(onPick: (String) -> Unit, onDismiss: () -> Unit) {
    val first = remember { FocusRequester() }
    // LaunchedEffect(Unit) runs once when the dialog enters composition and moves focus to the
    // first reason button.
    LaunchedEffect(Unit) { first.requestFocusRetrying() }
    Dialog(
        onDismissRequest = onDismiss,
        // Back is handled by the BackHandler below.
        properties = DialogProperties(dismissOnBackPress = false)
    ) {
        // Back calls the same onDismiss as a tap outside, so both close the dialog without picking
        // a reason.
        BackHandler(onBack = onDismiss)
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surface)
                .padding(20.dp)
                .widthIn(max = 720.dp)
        ) {
            Text(
                "What is the log for?",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(bottom = 12.dp)
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only the button at index 0 carries the focus requester.
                SUPPORT_REASONS.forEachIndexed { i, reason ->
                    TvOutlinedButton(
                        onClick = { onPick(reason) },
                        modifier = if (i == 0) Modifier.focusRequester(first) else Modifier
                    ) { Text(reason) }
                }
            }
        }
    }
}
