package com.solrivia.app.data.catalog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Playback state that outlives any one screen: the pending playback request, the pending
 * detail item, the finalizing progress write, and the per-key chains of progress writes.
 */
class PlaybackGateway {
    /** The playback request waiting to be opened, if any. */
    var pending: PlaybackRequest? = null

    /** The detail item waiting to be shown, if any. */
    var pendingDetail: ContentItem? = null

    /** The latest progress write launched with `finalizing = true`. */
    @Volatile
    var finalizeJob: Job? = null

    /**
     * Progress writes per key, in launch order. Each write joins the ones registered before it
     * under the same key; completed writes remove themselves.
     */
    private val recordingWrites = mutableMapOf<String, MutableList<Job>>()

    /**
     * Launches [block] lazily after every prior write sharing [recordingKey] has finished, so
     * writes on one key run in launch order. The job is registered before it starts, so a write
     * launched right after this returns chains behind it. A null [recordingKey] chains nothing;
     * [finalizing] also publishes the job as [finalizeJob].
     */
    fun launchProgress(
        scope: CoroutineScope,
        recordingKey: String?,
        finalizing: Boolean = false,
        block: suspend () -> Unit,
    ): Job {
        val job = synchronized(recordingWrites) {
            // Snapshot the prior writes so later removals don't change what this job waits for.
            val prior = recordingKey?.let { recordingWrites[it] }?.toList().orEmpty()
            // Started lazily so the job is registered under its key, with its completion handler
            // attached, before block can run.
            val job = scope.launch(start = CoroutineStart.LAZY) {
                // join returns once a prior write completes, however it ended.
                prior.forEach { it.join() }
                block()
            }
            if (recordingKey != null) {
                recordingWrites.getOrPut(recordingKey) { mutableListOf() }.add(job)
            }
            // A later finalizing launch replaces this reference even if the earlier job is still
            // running.
            if (finalizing) finalizeJob = job
            job
        }
        if (recordingKey != null) {
            // Drop the finished job from its key, and the key once nothing is left.
            job.invokeOnCompletion {
                synchronized(recordingWrites) {
                    recordingWrites[recordingKey]?.let { list ->
                        list.removeAll { it === job }
                        if (list.isEmpty()) recordingWrites.remove(recordingKey)
                    }
                }
            }
        }
        job.start()
        return job
    }

    /**
     * The most recently launched write for [key] that hasn't completed yet, or null.
     */
    fun recordingFinalization(key: String): Job? = synchronized(recordingWrites) {
        // A job can be completed before its completion handler has removed it, hence the filter.
        recordingWrites[key]?.lastOrNull { !it.isCompleted }
    }

    /** Wait for every outstanding progress write for [key], including ones launched while
     *  waiting. */
    suspend fun awaitRecordingWrites(key: String) {
        while (true) {
            // Snapshot under the lock and join outside it: join suspends, and the lock is shared
            // with launchProgress and completion handlers.
            val outstanding = synchronized(recordingWrites) {
                recordingWrites[key]?.filter { !it.isCompleted }.orEmpty()
            }
            if (outstanding.isEmpty()) return
            // Writes launched during these joins are picked up by the next pass.
            outstanding.forEach { it.join() }
        }
    }
}
