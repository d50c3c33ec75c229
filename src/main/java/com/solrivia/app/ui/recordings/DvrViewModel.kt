package com.solrivia.app.ui.recordings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import com.solrivia.app.AppGraph
import com.solrivia.app.core.Outcome
import com.solrivia.app.core.outcomeOf
import com.solrivia.app.data.catalog.PlaybackItem
import com.solrivia.app.data.catalog.PlaybackKind
import com.solrivia.app.data.catalog.PlaybackRequest
import com.solrivia.app.data.recordings.RecordingManager
import com.solrivia.app.data.recordings.RecordingMeta
import com.solrivia.app.data.recordings.RecordingNames
import com.solrivia.app.data.recordings.RecordingResumeKey
import com.solrivia.app.data.recordings.RecordingStorage
import com.solrivia.app.data.recordings.deleteRecording
import com.solrivia.app.playback.engine.VodEngineKeys
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The DVR list: finished recordings from a storage scan (with rows for media files whose sidecar
 * is missing or unreadable), plus delete, stop and cancel actions.
 */
class DvrViewModel(private val graph: AppGraph) : ViewModel() {
    var loading by mutableStateOf(false); private set
    /** Whether a storage read has completed, even if it failed. */
    var hasLoaded by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var actionError by mutableStateOf<String?>(null); private set
    var items by mutableStateOf<List<RecordingMeta>>(emptyList()); private set
    /** Sidecar file name per media file, so delete can remove both. */
    private var sidecarOf: Map<String, String?> = emptyMap()
    var storageLabel by mutableStateOf(""); private set
    /** Free bytes on the chosen storage; -1 when unknown. */
    var freeBytes by mutableStateOf(-1L); private set
    var busy by mutableStateOf(false); private set

    /** Storage from the last successful scan; play and delete resolve file URIs through it. */
    private var storage: RecordingStorage? = null

    /** Set when a reload is requested while a scan is running, so the scan repeats. */
    private var reloadRequested = false

    init { load() }

    /**
     * Scan the recording storage into playable rows. A request made while a scan runs sets
     * [reloadRequested] and the scan repeats instead of being dropped.
     */
    fun load() {
        // While a scan runs, a second call only marks a repeat; it never starts a parallel scan
        // that could overwrite newer rows.
        if (loading) { reloadRequested = true; return }
        loading = true
        viewModelScope.launch {
            do {
                // The flag is cleared at the start of each pass, so a request arriving during this
                // pass forces one more pass rather than being lost.
                reloadRequested = false
                error = null
                val st = graph.recorder.storage()
                if (st == null) {
                    error = "Recording storage is off. Turn it on under Settings > Recordings."
                    storage = null
                    items = emptyList()
                } else {
                    storageLabel = st.label
                    // Scan off the main thread: listing and sidecar reads are blocking calls.
                    val scanned = outcomeOf { withContext(Dispatchers.IO) { readLibrary(st) } }
                    when (scanned) {
                        is Outcome.Ok -> {
                            storage = st
                            val lib = scanned.value
                            items = lib.rows
                            sidecarOf = lib.sidecarOf
                            freeBytes = lib.freeBytes
                        }
                        is Outcome.Err -> {
                            // A failed scan drops the previous storage and rows, so play/delete
                            // can't act on a stale folder.
                            storage = null
                            items = emptyList()
                            sidecarOf = emptyMap()
                            freeBytes = -1L
                            error = "Couldn't read ${st.label}: ${scanned.message}"
                        }
                    }
                }
            } while (reloadRequested)
            // hasLoaded becomes true only once the loop ends, including when storage is off or the
            // scan failed.
            loading = false
            hasLoaded = true
        }
    }

    /**
     * The finished-recording rows from one storage scan, plus each file's sidecar name (so delete
     * removes both files).
     */
    private class Library(
        val rows: List<RecordingMeta>,
        val sidecarOf: Map<String, String?>,
        val freeBytes: Long,
    )

    private fun readLibrary(st: RecordingStorage): Library {
        val files = st.list()
        val byName = files.associateBy { it.name }
        /**
         * This is a snapshot of live job file names taken at scan start. Those files get no row
         * from either pass.
         */
        val activeFiles = graph.recorder.active.value.map { it.meta.value.fileName }.toSet()
        val recs = mutableListOf<RecordingMeta>()
        val sidecars = mutableMapOf<String, String?>()
        val withSidecar = mutableSetOf<String>()
        val metadataNames = mutableSetOf<String>()
        // Read all sidecars in one batch.
        val jsonNames = files.filter { it.name.endsWith(".json", ignoreCase = true) }.map { it.name }
        val jsonTexts = st.readTexts(jsonNames)
        for (jsonName in jsonNames) {
            val text = jsonTexts[jsonName] ?: continue
            // Undecodable JSON is skipped here; its media then falls through to the orphan pass as
            // "details unreadable".
            val meta = runCatching { graph.json.decodeFromString(RecordingMeta.serializer(), text) }.getOrNull() ?: continue
            val base = jsonName.substringBeforeLast('.')
            // Trust a sidecar only if its claimed media file name is safe, is a media file and
            // shares the sidecar's basename.
            val companionOk = RecordingNames.isSafe(meta.fileName) &&
                isMediaName(meta.fileName) && meta.fileName.substringBeforeLast('.') == base
            if (!companionOk) continue
            // Valid sidecar, even when its media is gone.
            withSidecar += jsonName
            // The sidecar stays in withSidecar even when its media is gone, so the orphan pass
            // never labels it unreadable.
            val media = byName[meta.fileName] ?: continue
            // Media with valid metadata is left out of the orphan pass below, even while recording.
            metadataNames += meta.fileName
            if (meta.fileName in activeFiles) continue
            // The larger of the recorded and on-disk sizes wins. A sidecar saying 0 bytes for a
            // 5,000,000-byte file shows 5,000,000.
            recs += meta.copy(bytes = maxOf(meta.bytes, media.size))
            sidecars[meta.fileName] = jsonName
        }
        val now = System.currentTimeMillis()
        for (f in files) {
            if (f.name in metadataNames) continue
            if (f.name in activeFiles) continue // still being recorded
            if (!isMediaName(f.name)) continue
            // An empty sidecar younger than two minutes belongs to a recording that is starting.
            val existingSidecar = byName[f.name.substringBeforeLast('.') + ".json"]
            // An empty sidecar modified less than 120,000 ms (two minutes) ago is skipped. One
            // modified 90 s ago hides the row, while one 3 minutes old lets it appear as an
            // orphan.
            if (existingSidecar != null && existingSidecar.size == 0L &&
                now - existingSidecar.modifiedMs < 120_000L
            ) continue
            // A media file without a usable sidecar gets a row built from the file itself.
            val honorableSidecar = existingSidecar?.name?.takeUnless { it in withSidecar }
            recs += RecordingMeta(
                id = f.name,
                fileName = f.name,
                title = f.name.substringBeforeLast('.'),
                startedAt = f.modifiedMs,
                endedAt = f.modifiedMs,
                bytes = f.size,
                error = if (honorableSidecar == null) "details missing" else "details unreadable",
            )
            sidecars[f.name] = honorableSidecar // an unusable sidecar is deleted along with the media
        }
        /**
         * Rows are listed newest first by startedAt. Orphan rows use the file's modified time.
         */
        if (recs.size > 1) recs.sortByDescending { it.startedAt }
        // A failed free-space probe reports -1 instead of failing the scan.
        val free = runCatching { st.freeBytes() }.getOrDefault(-1L)
        return Library(recs, sidecars, free)
    }

    /**
     * The match ignores case, so ".TS" and ".Mp4" count as media.
     */
    private fun isMediaName(name: String) =
        name.endsWith(".ts", ignoreCase = true) || name.endsWith(".mp4", ignoreCase = true)

    /** Resume key for a recording row, or null when storage is gone. */
    fun resumeKey(meta: RecordingMeta): String? =
        storage?.let { RecordingResumeKey.of(it.playbackUri(meta.fileName), meta.id) }

    /** Resolve the file's playable URI and open it in the player as a VOD. */
    fun play(meta: RecordingMeta, nav: NavController) {
        // When no successful scan is held, the tap does nothing.
        val uri = storage?.playbackUri(meta.fileName) ?: return
        graph.playbackGateway.pending = PlaybackRequest(
            listOf(
                PlaybackItem(
                    url = uri,
                    title = meta.title,
                    kind = PlaybackKind.VOD,
                    imageUrl = meta.channelIcon.takeIf { it.isNotBlank() },
                    durationMs = meta.durationMs?.takeIf { it > 0 },
                    recordingResumeKey = RecordingResumeKey.of(uri, meta.id),
                    engineKey = VodEngineKeys.recording(meta.id),
                ),
            ),
            0,
        )
        nav.navigate("player")
    }

    /** Delete the recording and its sidecar unless a live job owns that media file. */
    fun delete(meta: RecordingMeta) {
        val st = storage ?: return
        // Only one delete runs at a time; taps made while one is pending are ignored.
        if (busy) return
        // Checked against the live jobs at tap time: a file still being recorded can't be deleted.
        if (graph.recorder.active.value.any { it.meta.value.fileName == meta.fileName }) {
            actionError = "That recording is still in progress. Stop it first."
            return
        }
        busy = true
        // This is null when the row has no sidecar of its own to remove.
        val sidecar = sidecarOf[meta.fileName]
        // The resume key the player stores progress under; it is cleared after the delete.
        val sealedResume = RecordingResumeKey.of(st.playbackUri(meta.fileName), meta.id)
        graph.playbackGateway.launchProgress(viewModelScope, sealedResume) {
            when (val r = outcomeOf { deleteRecording(st, meta.fileName, sidecar, { graph.recordingResume.remove(sealedResume) }) }) {
                is Outcome.Ok -> {
                    // The row is removed locally without a rescan, so freeBytes keeps its old
                    // value until the next load.
                    items = items.filter { it.fileName != meta.fileName }
                    // The recording is gone, but some of its saved details remain.
                    if (!r.value.cleanupComplete) {
                        actionError = "Recording deleted, but some saved details couldn't be cleared."
                    }
                }
                is Outcome.Err -> actionError = "Couldn't delete: ${r.message}"
            }
            // This is cleared after either outcome so further deletes are accepted.
            busy = false
        }
    }

    /** Stop an in-progress recording. */
    fun stop(active: RecordingManager.Active) {
        // CancellationException is rethrown so scope cancellation isn't reported to the user as a
        // failed stop.
        viewModelScope.launch { try { graph.dvrScheduler.stopRecording(active.id) } catch (e: CancellationException) { throw e } catch (_: Exception) { actionError = "Couldn't stop the recording. Please try again." } }
    }

    /** Cancel a scheduled recording before it starts. */
    fun cancelSchedule(id: String) {
        viewModelScope.launch { try { graph.dvrScheduler.cancel(id) } catch (e: CancellationException) { throw e } catch (_: Exception) { actionError = "Couldn't cancel the scheduled recording." } }
    }

    fun clearActionError() { actionError = null }

    /**
     * This sums every shown row, orphans included.
     */
    val totalBytes: Long get() = items.sumOf { it.bytes }
}
