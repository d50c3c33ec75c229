/*
 * Builds the body of an update prompt that shows the manifest's version and notes, a status line
 * and two buttons. Pressing the update button sets the shared busy flag and writes progress text
 * into the shared status state. It then runs the download-and-install call in the caller's
 * coroutine scope and writes the result back into status. While busy is set, it blocks repeat
 * presses and keeps the dismiss callback from firing. The caller owns both states and the focus
 * requester attached to the update button.
 */
package com.solrivia.app.ui.nav

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.solrivia.app.AppGraph
import com.solrivia.app.core.Outcome
import com.solrivia.app.data.update.UpdateManifest
import com.solrivia.app.ui.common.TvButton
import com.solrivia.app.ui.common.TvOutlinedButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UpdatePromptContent(
    private val manifest: UpdateManifest,
    private val status: MutableState<String?>,
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val updateFocus: FocusRequester,
    private val onDismiss: () -> Unit,
    private val busy: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("Update available", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            // With a blank version name the string becomes "Version " and trim drops the trailing
            // space, leaving "Version".
            Text("Version ${manifest.versionName}".trim(), style = MaterialTheme.typography.bodyLarge)
            // Notes appear only when non-blank and are capped at eight lines with an ellipsis.
            if (manifest.notes.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    manifest.notes,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 8,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The status line appears only while status holds a non-null message, such as progress
            // text or an error.
            status.value?.let { msg ->
                Spacer(Modifier.height(12.dp))
                Text(msg, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary)
            }
            Spacer(Modifier.height(20.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Remembered per scope, graph and manifest. The lambda reads busy and status when
                // clicked, so they need not be keys.
                val onClickUpdate = remember(scope, graph, manifest) {
                    {
                        // Checking and then setting busy means a second press during a download
                        // starts no new coroutine.
                        if (!busy.value) {
                            busy.value = true
                            status.value = "Downloading…"
                            scope.launch {
                                // Ok shows the installer message and Err shows the outcome's
                                // message. Both branches return busy to false so the buttons
                                // respond again.
                                when (val r = graph.updates.downloadAndInstall(manifest)) {
                                    is Outcome.Ok -> {
                                        status.value = "Opening installer…"
                                        busy.value = false
                                    }
                                    is Outcome.Err -> {
                                        status.value = r.message
                                        busy.value = false
                                    }
                                }
                            }
                        }
                    }
                }
                TvButton(
                    onClick = onClickUpdate,
                    modifier = Modifier.focusRequester(updateFocus)
                ) {
                    // Reading busy here recomposes the label, so it shows "Working…" until the
                    // coroutine finishes.
                    Text(if (busy.value) "Working…" else "Update now")
                }
                // Dismissing is ignored while a download is running
                val onClickLater = remember(onDismiss) {
                    {
                        if (!busy.value) onDismiss()
                    }
                }
                TvOutlinedButton(
                    onClick = onClickLater
                ) {
                    Text("Later")
                }
            }
        }
    }
}
