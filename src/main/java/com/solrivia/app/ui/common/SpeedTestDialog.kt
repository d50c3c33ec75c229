package com.solrivia.app.ui.common

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.solrivia.app.data.diag.DiagLog
import com.solrivia.app.data.speedtest.SpeedResult
import com.solrivia.app.data.speedtest.SpeedTestException
import com.solrivia.app.data.speedtest.SpeedText
import com.solrivia.app.playback.engine.LiveHealth
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Modal for the connection diagnostic.
 *
 * Runs each supplied [SpeedStep] in order, showing plain progress — live throughput
 * text, final numbers, and a short verdict.
 *
 * The run begins when the dialog opens, or when "Run again" is pressed. "Run again" is disabled
 * (not hidden) while a run is in flight, so two runs cannot be started at once.
 */
@Composable
fun SpeedTestDialog(
    title: String,
    steps: List<SpeedStep>,
    verdict: (List<SpeedResult?>) -> String?,
    onClose: () -> Unit,
) {
    val context = LocalContext.current

    // One line per step: a progress/result message. Mutable so partial progress can stream in.
    val lines = remember(steps) { mutableStateListOf<String>().apply { steps.forEach { add("Waiting") } } }
    // Holds one entry per step, in step order. Null means the step has not finished or it failed,
    // and the verdict receives these nulls as they are.
    val results = remember(steps) { mutableStateListOf<SpeedResult?>().apply { steps.forEach { add(null) } } }
    // Starts true, so "Run again" is already disabled and the button reads "Stop" before the first
    // effect runs.
    var running by remember { mutableStateOf(true) }
    var runCount by remember { mutableIntStateOf(0) }
    var network by remember { mutableStateOf("") }

    val closeFocus = remember { FocusRequester() }
    val againFocus = remember { FocusRequester() }

    // Keyed on runCount, so bumping it cancels any run still in progress and starts the loop from
    // the first step again.
    LaunchedEffect(runCount, steps) {
        running = true
        // Read again on each run, so the network shown matches the run on screen.
        network = LiveHealth.network(context)
        // Reset so a re-run starts from a clean slate rather than showing stale numbers together
        // with a "Testing…" prefix.
        steps.indices.forEach {
            lines[it] = "Waiting"
            results[it] = null
        }

        steps.forEachIndexed { index, step ->
            lines[index] = "Testing…"
            try {
                // Progress updates are posted back through this effect's scope.
                val result =
                    step.run { mbps ->
                        launch {
                            // A late progress callback must not overwrite a finished result.
                            if (results[index] == null && lines[index].startsWith("Testing…")) {
                                lines[index] = "Testing… ${SpeedText.mbps(mbps)}"
                            }
                        }
                    }
                // Set the result before the line so the progress guard sees a non-null entry and
                // drops any callback queued after this point.
                results[index] = result
                lines[index] = SpeedText.numbers(result)
                DiagLog.i("SpeedTest", "${SpeedText.logLine(step.label, result)} net=$network")
            } catch (ce: CancellationException) {
                // Cancellation must pass through: bumping runCount or leaving composition cancels
                // this loop, and the generic catch below would otherwise record it as a failed
                // step and carry on.
                throw ce
            } catch (e: Exception) {
                // Only a SpeedTestException message is shown to the user. Any other exception gets
                // the generic text, and its class name goes only to the log.
                val message = (e as? SpeedTestException)?.message ?: "The test failed."
                lines[index] = message
                // Log the failing step too.
                DiagLog.i("SpeedTest", "${step.label} failed: ${e.javaClass.simpleName} $message net=$network")
            }
        }
        running = false
        // Move focus to the Run-again button once the run has finished.
        runCatching { againFocus.requestFocus() }
    }

    // Focus the dismiss button on open.
    LaunchedEffect(Unit) {
        // requestFocus throws if the requester is not attached yet, so a failure here only skips
        // the initial focus.
        runCatching { closeFocus.requestFocus() }
    }

    // Close the dialog when the host lifecycle stops.
    val lifecycle = androidx.lifecycle.compose.LocalLifecycleOwner.current.lifecycle
    // The observer is registered once per lifecycle. This lets it call the latest onClose without
    // being re-added when the caller passes a new lambda.
    val currentOnClose by androidx.compose.runtime.rememberUpdatedState(onClose)
    androidx.compose.runtime.DisposableEffect(lifecycle) {
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_STOP) currentOnClose()
            }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
    ) {
        // Back does not dismiss through the dialog properties, so handle it here to close.
        BackHandler(onBack = onClose)

        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .widthIn(max = 600.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(24.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(12.dp))
            steps.forEachIndexed { index, step ->
                Text(step.label, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                Text(
                    text = lines[index],
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(8.dp))
            }

            if (!running) {
                // The verdict gets a plain copy of the results and is only asked once every step
                // has ended. A null return shows no verdict line.
                verdict(results.toList())?.let { text ->
                    Spacer(Modifier.height(4.dp))
                    Text(text, style = MaterialTheme.typography.bodyLarge)
                }
            }
            // A blank network string hides this row.
            if (network.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "This device: $network",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            Spacer(Modifier.height(20.dp))
            Row(
                modifier = Modifier.align(Alignment.End),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The onClick check is a second guard alongside enabled, so a click while a run is
                // in progress never restarts it.
                TvOutlinedButton(
                    onClick = { if (!running) runCount++ },
                    enabled = !running,
                    modifier = Modifier.focusRequester(againFocus),
                ) { Text("Run again") }
                TvButton(
                    onClick = onClose,
                    // Stop and Close both dismiss the dialog.
                    modifier = Modifier.focusRequester(closeFocus),
                ) {
                    Text(if (running) "Stop" else "Close")
                }
            }
        }
    }
}
