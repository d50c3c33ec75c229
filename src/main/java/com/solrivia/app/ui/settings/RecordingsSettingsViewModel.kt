/*
 * Backs the recordings settings screen by writing storage preferences through the recorder's prefs
 * and by exposing Compose state for an SMB connection test and for local free space. Each setter
 * launches a coroutine on viewModelScope and returns its Job. Storage edits are dropped while any
 * recording is active, but the post-padding setter is not checked against that lock. Editing a
 * connection field clears the last test result, so an old result is not left beside changed
 * settings.
 */
package com.solrivia.app.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.solrivia.app.AppGraph
import com.solrivia.app.core.Outcome
import com.solrivia.app.core.outcomeOf
import com.solrivia.app.data.recordings.LocalRecordingStorage
import com.solrivia.app.data.recordings.RecordingPrefs
import com.solrivia.app.data.recordings.SmbRecordingStorage
import com.solrivia.app.data.recordings.StorageMode
import com.solrivia.app.ui.common.formatBytes

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RecordingsSettingsViewModel(internal val graph: AppGraph) : ViewModel() {
    /**
     * Read through graph on every access rather than captured at construction.
     */
    private val prefs: RecordingPrefs get() = graph.recorder.prefs

    /** Storage is read-only while recordings are in progress. */
    private val locked: Boolean get() = graph.recorder.active.value.isNotEmpty()

    var testStatus by mutableStateOf<String?>(null); private set
    var testing by mutableStateOf(false); private set
    var localFree by mutableStateOf(-1L); private set

    /**
     * While locked the change is silently skipped; callers can join the returned Job to know when
     * the write has finished.
     */
    fun setMode(mode: StorageMode): Job = viewModelScope.launch { if (!locked) prefs.setMode(mode) }
    fun setHost(v: String): Job = viewModelScope.launch { if (!locked) { prefs.setHost(v); testStatus = null } }
    fun setShare(v: String): Job = viewModelScope.launch { if (!locked) { prefs.setShare(v); testStatus = null } }
    fun setFolder(v: String): Job = viewModelScope.launch { if (!locked) { prefs.setFolder(v); testStatus = null } }
    fun setUsername(v: String): Job = viewModelScope.launch { if (!locked) { prefs.setUsername(v); testStatus = null } }
    fun setPassword(v: String): Job = viewModelScope.launch { if (!locked) { prefs.setPassword(v); testStatus = null } }
    /**
     * Not checked against the lock, so padding can change during a recording.
     */
    fun setPostPad(min: Int): Job = viewModelScope.launch { prefs.setPostPadMin(min) }

    /** Checks the SMB target: reads its free space and probes that it is writable. */
    fun testSmb() {
        // Ignores repeat taps while a test runs; both exit paths below reset the flag.
        if (testing) return
        testing = true; testStatus = "Connecting…"
        viewModelScope.launch {
            // A null smb config means the host or share is missing, so no connection is attempted.
            val smb = prefs.configNow().smb ?: run {
                testStatus = "Enter the server and share name first."; testing = false; return@launch
            }
            val r = outcomeOf {
                // The network work runs off the main thread, and free space is read before the
                // write probe.
                withContext(Dispatchers.IO) {
                    val storage = SmbRecordingStorage(smb)
                    val free = storage.freeBytes()
                    storage.probeWritable()
                    free
                }
            }
            testStatus = when (r) {
                is Outcome.Ok -> "Connected to ${smb.label}" +
                    if (r.value >= 0) " · ${formatBytes(r.value)} free" else ""
                is Outcome.Err -> "Couldn't connect: ${r.message}"
            }
            testing = false
        }
    }

    fun refreshLocalFree() {
        viewModelScope.launch {
            // Any failure maps to -1, the same value localFree holds before the first refresh.
            localFree = runCatching { withContext(Dispatchers.IO) { LocalRecordingStorage(graph.recorder.localDir()).freeBytes() } }
                .getOrDefault(-1L)
        }
    }
}
