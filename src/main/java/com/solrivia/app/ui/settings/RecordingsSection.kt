/*
 * Renders the recordings part of the settings screen from two streams on graph.recorder: the saved
 * form prefs and the collection of active recordings. Every edit is assigned to a
 * RecordingsSettingsViewModel property, while buttons and text fields display the values in p from
 * the prefs flow, so what the screen shows follows that flow rather than any local copy. Whether
 * anything is recording sets canEdit, which gates the storage mode buttons, the SMB fields and the
 * phone entry dialog. The post-padding choice and the link to recordings stay usable in either
 * state. The storage mode picks which body is drawn: nothing, the local folder with its free
 * space, or the SMB details.
 */
package com.solrivia.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.solrivia.app.AppGraph
import com.solrivia.app.data.pairing.EntryField
import com.solrivia.app.data.recordings.SmbTarget
import com.solrivia.app.data.recordings.StorageMode
import com.solrivia.app.ui.common.PhoneEntryDialog
import com.solrivia.app.ui.common.TvButton
import com.solrivia.app.ui.common.TvOutlinedButton
import com.solrivia.app.ui.common.TvTextField
import com.solrivia.app.ui.common.formatBytes

/**
 * The Recordings section of Settings: where to save, and the SMB connection
 * details.
 *
 * While anything is recording, the storage settings are locked.
 */
@Composable
fun RecordingsSection(graph: AppGraph, nav: NavController) {
    // viewModel() reuses the instance already held by the current ViewModelStoreOwner, so this
    // factory runs only when none exists yet, and graph is captured only at that point. The
    // unchecked cast holds because this factory only ever builds this one class.
    val vm: RecordingsSettingsViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                RecordingsSettingsViewModel(graph) as T
        },
    )
    // Because the initial value is null, the first composition has no form to show until the flow
    // emits.
    val prefs by graph.recorder.prefs.form.collectAsState(initial = null)
    val active by graph.recorder.active.collectAsState()
    // Held with remember only, so an open dialog is forgotten once this section leaves
    // composition.
    var showDialog by remember { mutableStateOf(false) }
    val idle = active.isEmpty()
    // Gates the mode buttons, the SMB text fields and the phone dialog, so none of them can change
    // storage while the active collection is non-empty.
    val canEdit = idle

    Text("Recordings", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(bottom = 12.dp))
    // Until prefs arrive, only the heading is drawn and the rest of the section is skipped.
    val p = prefs ?: return
    Text(
        "Record live TV to this device or to a shared folder on your " +
            "network (a NAS or a PC). Recording opens a second stream from " +
            "your provider, so a line with one connection can't record one " +
            "channel while you watch another.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )

    Spacer(Modifier.height(16.dp))
    // The count is active.size, so two running recordings read "2 recording now".
    if (!idle) {
        Text(
            "● ${active.size} recording now — storage settings are locked until " +
                "it finishes or you stop it (Open recordings below).",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(12.dp))
    }

    Text("Save recordings to", style = MaterialTheme.typography.bodyLarge)
    Spacer(Modifier.height(8.dp))
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // While locked, the two unselected buttons are disabled. The selected one is still drawn
        // filled, because ModeButton ignores enabled for the current choice.
        ModeButton("Off", p.mode == StorageMode.OFF, canEdit) {
            vm.setMode(StorageMode.OFF)
        }
        ModeButton("This device", p.mode == StorageMode.LOCAL, canEdit) {
            vm.setMode(StorageMode.LOCAL)
            // Free space is refreshed at the moment of switching. The LaunchedEffect in the LOCAL
            // branch also refreshes whenever that branch enters composition.
            vm.refreshLocalFree()
        }
        ModeButton("Network share (SMB)", p.mode == StorageMode.SMB, canEdit) {
            vm.setMode(StorageMode.SMB)
        }
    }

    Spacer(Modifier.height(16.dp))
    when (p.mode) {
        StorageMode.OFF -> {}
        StorageMode.LOCAL -> {
            // The Unit key runs this once each time the LOCAL branch is composed. Switching away
            // and back restarts it; recomposition alone does not.
            LaunchedEffect(Unit) { vm.refreshLocalFree() }
            val dir = graph.recorder.localDir()
            Text(dir.absolutePath, style = MaterialTheme.typography.bodyMedium)
            Text(
                buildString {
                    // A negative localFree drops the free-space sentence, and only the sizing
                    // advice is shown. Zero or more is formatted, for example "… free. HD TV is…".
                    if (vm.localFree >= 0) append("${formatBytes(vm.localFree)} free. ")
                    append("HD TV is roughly 2–4 GB per hour, so a stick fills quickly; ")
                    append("a network share is the better home for a DVR.")
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        StorageMode.SMB -> {
            Text("Network share", style = MaterialTheme.typography.titleMedium)
            Text(
                "SMB2/SMB3 (Windows 10/11, Synology, QNAP, Unraid, TrueNAS). " +
                    "Type the server's IP or name, the share name, and an " +
                    "account that can write to it. DOMAIN\\user works for a " +
                    "domain account.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(8.dp))
            // While locked, the share is shown read-only. A null from SmbTarget.fromForm, for a
            // form it cannot build a target from, falls back to "(share not set)". A blank
            // username is shown as guest.
            if (!canEdit) {
                val target = SmbTarget.fromForm(p.host, p.share, p.folder, p.username, p.password)
                Text(target?.label ?: "(share not set)", style = MaterialTheme.typography.bodyMedium)
                Text(
                    "Signed in as ${p.username.ifBlank { "guest" }}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                TvOutlinedButton(onClick = { showDialog = true }) {
                    Text("Edit connection details on a phone")
                }
                Spacer(Modifier.height(8.dp))
                TvTextField(
                    value = p.host,
                    onValueChange = { vm.setHost(it) },
                    label = "Server (IP or name, e.g. 192.168.1.20)",
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                TvTextField(
                    value = p.share,
                    onValueChange = { vm.setShare(it) },
                    label = "Share name (e.g. media)",
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                TvTextField(
                    value = p.folder,
                    onValueChange = { vm.setFolder(it) },
                    label = "Folder inside the share (optional, e.g. TV Recordings)",
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                TvTextField(
                    value = p.username,
                    onValueChange = { vm.setUsername(it) },
                    label = "Username (blank = guest)",
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                TvTextField(
                    value = p.password,
                    onValueChange = { vm.setPassword(it) },
                    label = "Password",
                    modifier = Modifier.fillMaxWidth(),
                    isPassword = true,
                )
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Disabled while a test is running, so a second test cannot start until
                    // testing clears.
                    TvButton(onClick = { vm.testSmb() }, enabled = !vm.testing) {
                        Text(if (vm.testing) "Testing…" else "Test connection")
                    }
                    vm.testStatus?.let {
                        Spacer(Modifier.width(12.dp))
                        Text(
                            it,
                            style = MaterialTheme.typography.bodyMedium,
                            color = if (it.startsWith("Couldn't")) {
                                MaterialTheme.colorScheme.error
                            } else {
                                MaterialTheme.colorScheme.onSurface
                            },
                        )
                    }
                }
                // The same fromForm call previews the target label under the fields while editing.
                // Nothing is drawn while the form cannot produce a target.
                SmbTarget.fromForm(p.host, p.share, p.folder, p.username, p.password)?.let { t ->
                    Spacer(Modifier.height(6.dp))
                    Text(
                        t.label,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }

    if (p.mode != StorageMode.OFF) {
        // Shown whenever recording is on, including while a recording is running.
        Spacer(Modifier.height(20.dp))
        Text("Keep recording after a program ends", style = MaterialTheme.typography.bodyLarge)
        Text(
            "Extra minutes past the guide's end time, in case the schedule runs late.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The spacer goes only between buttons. A button is filled only when postPadMin equals
            // its value exactly: 5 fills "5 min", but a stored 7 leaves all four outlined. These
            // buttons take no canEdit, so padding stays editable during a recording.
            listOf(0, 2, 5, 10).forEachIndexed { i, minutes ->
                if (i > 0) Spacer(Modifier.width(8.dp))
                ModeButton(
                    if (minutes == 0) "None" else "$minutes min",
                    p.postPadMin == minutes,
                ) { vm.setPostPad(minutes) }
            }
        }
    }

    // The link also appears with mode OFF while something is still recording, so a running
    // recording can be reached and stopped after storage is switched off.
    if (p.mode != StorageMode.OFF || active.isNotEmpty()) {
        Spacer(Modifier.height(20.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            TvOutlinedButton(onClick = { nav.navigate("dvr") }) {
                Text("Open recordings")
            }
            if (active.isNotEmpty()) {
                Spacer(Modifier.width(12.dp))
                Text(
                    "● ${active.size} recording now",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }

    // Requiring canEdit hides the dialog if a recording starts while it is open. showDialog stays
    // true, though, so the dialog returns once the active collection empties again.
    if (showDialog && canEdit) {
        // In onDone, a key missing from values leaves that setting alone. A present but blank
        // host, share, folder or user is still assigned, so clearing a field on the phone clears
        // it here.
        PhoneEntryDialog(
            title = "Network share",
            fields = listOf(
                EntryField("host", "Server (IP or name)", initial = p.host),
                EntryField("share", "Share name", initial = p.share),
                EntryField(
                    "folder",
                    "Folder inside the share (optional)",
                    initial = p.folder,
                ),
                EntryField("user", "Username (blank = guest)", initial = p.username),
                // Left empty; a blank entry keeps the saved password.
                EntryField("pass", "Password", secret = true),
            ),
            onSubmit = { values ->
                values["host"]?.let { vm.setHost(it) }
                values["share"]?.let { vm.setShare(it) }
                values["folder"]?.let { vm.setFolder(it) }
                values["user"]?.let { vm.setUsername(it) }
                values["pass"]?.takeIf { it.isNotBlank() }?.let { vm.setPassword(it) }
            },
            onDismiss = { showDialog = false },
        )
    }
}

/**
 * For the selected option, a filled button with a no-op click is drawn and enabled is ignored. The
 * current choice therefore never looks disabled, and pressing it changes nothing.
 */
@Composable
private fun ModeButton(label: String, selected: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    // Filled = current choice; outlined = the other options.
    if (selected) {
        TvButton(onClick = {}) { Text(label) }
    } else {
        TvOutlinedButton(onClick = onClick, enabled = enabled) { Text(label) }
    }
}
