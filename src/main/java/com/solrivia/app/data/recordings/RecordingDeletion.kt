package com.solrivia.app.data.recordings

import com.solrivia.app.core.Outcome
import com.solrivia.app.core.outcomeOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Delete one recording's media first, then independently try its optional sidecar and
 * best-effort watch-tail bookmark. Retain diagnostic failure facts without rolling back media
 * deletion. The two cleanup attempts need not converge. */
suspend fun deleteRecording(
    storage: RecordingStorage,
    fileName: String,
    sidecar: String?,
    removeBookmark: suspend () -> Unit,
): RecordingDeletionResult {
    // Media deletion failure propagates; all cleanup is secondary.
    withContext(Dispatchers.IO) { storage.delete(fileName) }
    // A null sidecar counts as removed without a delete call; a failed delete is kept as false, so
    // bookmark removal still runs.
    val sidecarRemoved = sidecar == null || (outcomeOf { withContext(Dispatchers.IO) { storage.delete(sidecar) } }) is Outcome.Ok
    // Runs on the caller's dispatcher, unlike the deletes.
    val bookmarkRemoved = outcomeOf { removeBookmark() } is Outcome.Ok
    return RecordingDeletionResult(sidecarRemoved, bookmarkRemoved)
}
