package com.solrivia.app.data.recordings

import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.xtream.XtLiveStream
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class RecordingManager {

    /**
     * A recording in progress: its request, its live metadata and the
     * current session status.
     */
    class Active internal constructor(
        val id: String,
        val request: Request,
        initial: RecordingMeta,
    ) {
        private val _meta = MutableStateFlow(initial)
        val meta: StateFlow<RecordingMeta> = _meta.asStateFlow()

        /**
         * Volatile so flags written from another thread are seen by the coroutine running the
         * session.
         */
        @Volatile internal var stopRequested: Boolean = false
        @Volatile internal var abortReason: String? = null
        @Volatile internal var job: Job? = null

        private val _status = MutableStateFlow(Status.STARTING)
        /** Session activity. */
        val status: StateFlow<Status> = _status.asStateFlow()

        /**
         * MutableStateFlow.update retries f under a compare-and-set loop, so f may run more than
         * once and should have no side effects.
         */
        internal fun update(f: (RecordingMeta) -> RecordingMeta) {
            _meta.update(f)
        }

        internal fun setStatus(s: Status) {
            _status.value = s
        }
    }

    /** What the live session is doing right now. */
    enum class Status {
        /** Connecting for the first time. */
        STARTING,
        /** Receiving the stream. */
        RECORDING,
        /** Reopening the stream after a failure. */
        RECONNECTING
    }

    /** Why a start request was refused. */
    enum class StartFailure { STORAGE_OFF, BUSY, CANCELLED }

    /** Thrown when a recording cannot begin. */
    class StartRefused(val kind: StartFailure, message: String) : Exception(message)

    /**
     * Resolves the stream URL for [channel]. Retries (attempt > 0) refresh the
     * source's streams first; odd retries on a relay-capable source try the
     * relay URL ([LiveSource.relayStreamUrl]) before the direct stream URL.
     * Returns null when resolution fails.
     */
    suspend fun resolveUrl(source: LiveSource, channel: XtLiveStream, attempt: Int): String? =
        runCatching {
            /**
             * A refresh failure also ends in null through runCatching rather than throwing.
             */
            if (attempt > 0) source.refreshStreams()
            /**
             * Attempt 1 and every odd retry try the relay first when the source supports it,
             * falling back to the direct URL if the relay gives null; attempt 0 and even retries
             * go straight to the direct URL.
             */
            val preferRelay = attempt > 0 && attempt % 2 == 1 && source.supportsRelay
            (if (preferRelay) source.relayStreamUrl(channel) else null) ?: source.streamUrl(channel)
        }.getOrNull()

    /** True when [url] points at an HLS playlist (.m3u8, query ignored). */
    fun looksHls(url: String): Boolean =
        url.substringBefore('?').endsWith(".m3u8", ignoreCase = true)

    /** 2 s · 4 s · 8 s · 16 s · 30 s cap. */
    private fun backoffMs(failures: Int): Long =
        (2_000L shl (failures - 1).coerceIn(0, 4)).coerceAtMost(30_000L)

    /**
     * Exposes the private companion constant to callers.
     */
    val maxConcurrent: Int get() = MAX_CONCURRENT

    private companion object { const val MAX_CONCURRENT = 2 }

    /** Launch parameters. */
    data class Request(
        val accountKey: String,
        val accountName: String,
        val channel: XtLiveStream,
        val title: String,
        val plannedEndAt: Long,
    )
}
