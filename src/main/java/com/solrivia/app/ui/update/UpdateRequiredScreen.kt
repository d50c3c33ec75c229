/*
 * Shows a blocking update prompt that downloads the build described by the manifest, checks it
 * against the app's current required-update state, and then hands it to the installer. One button
 * starts the work in the composable's coroutine scope, and the busy and status state it updates
 * drive the button label and the message under it. The download result is installed only if the
 * required update still matches this manifest by version code and SHA-256; otherwise the file is
 * deleted. On first composition the button receives focus so a remote can press it at once.
 */
package com.solrivia.app.ui.update

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.solrivia.app.AppGraph
import com.solrivia.app.R
import com.solrivia.app.core.Outcome
import com.solrivia.app.data.update.UpdateManifest
import com.solrivia.app.ui.common.TvButton

import kotlinx.coroutines.launch

/**
 * Full-screen block shown when an update is required. It downloads the published
 * APK, verifies it against the manifest, and opens the package installer.
 */
@Composable
fun UpdateRequiredScreen(graph: AppGraph, manifest: UpdateManifest) {
    // A null status hides the message line, and busy both blocks a second download and switches
    // the button label.
    var status by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val requester = remember { FocusRequester() }
    // With a blank versionName and versionCode 57, the label becomes "build 57".
    val label = manifest.versionName.ifBlank { "build ${manifest.versionCode}" }
    val appName = stringResource(R.string.app_name)

    fun download() {
        // busy is set on the calling thread before launch, so a second press during the download
        // returns here instead of starting a parallel one.
        if (busy) return
        busy = true
        status = "Downloading…"
        scope.launch {
            try {
                // An Err's message is shown as is, while an Ok carries a value that is later
                // either deleted or passed to install.
                val downloaded = graph.updates.downloadVerified(manifest)
                status = when (downloaded) {
                    is Outcome.Err -> downloaded.message
                    is Outcome.Ok -> {
                        // Proceed only if this manifest is still the required
                        // update; a newer build may have replaced it while we were
                        // downloading, possibly at the same version code, so the
                        // SHA-256 is compared as well.
                        val current = (graph.requiredUpdate.value as? AppGraph.RequiredUpdate.Required)
                            ?.manifest
                        // Three cases reject the file: no update is required any more, the version
                        // code differs, or the code matches but the hash differs, compared without
                        // regard to hex letter case.
                        if (current == null ||
                            current.versionCode != manifest.versionCode ||
                            !current.sha256.equals(manifest.sha256, ignoreCase = true)
                        ) {
                            // Stale build: delete it instead of installing it.
                            runCatching { downloaded.value.delete() }
                            if (current == null) {
                                "This update is no longer required."
                            } else {
                                "A newer build was published meanwhile. Press Download and install again."
                            }
                        } else {
                            // An Ok from install only means the installer was opened, so the
                            // message asks the user to relaunch the app afterwards.
                            when (val installer = graph.updates.install(downloaded.value)) {
                                is Outcome.Ok -> "Installer opened. Choose Install, then open $appName again."
                                is Outcome.Err -> installer.message
                            }
                        }
                    }
                }
            } finally {
                // The finally block clears busy even when the download throws or the coroutine is
                // cancelled, so the button works again.
                busy = false
            }
        }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center,
    ) {
        Column(modifier = Modifier.widthIn(max = 640.dp).padding(32.dp)) {
            Text("Update required", style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(12.dp))
            Text(
                "This version of $appName (0.1.54) has a problem that the " +
                    "update fixes. Install $label to keep watching.",
                style = MaterialTheme.typography.bodyLarge,
            )
            // Blank notes add no spacer or text, and long notes are cut to six lines with an
            // ellipsis.
            if (manifest.notes.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    manifest.notes,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 6,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(24.dp))
            // The requester ties this button to the focus request made in the LaunchedEffect
            // below.
            TvButton(onClick = ::download, modifier = Modifier.focusRequester(requester)) {
                Text(if (busy) "Downloading…" else "Download and install")
            }
            // No status is set until the first press, so this line appears only after a download
            // has been started.
            status?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
    // The Unit key runs this only once, and runCatching keeps a failed focus request from crashing
    // the screen.
    LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }
}
