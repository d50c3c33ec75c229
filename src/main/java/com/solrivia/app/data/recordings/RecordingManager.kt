package com.solrivia.app.data.recordings

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Actual recordings. Starting a recording copies the stream that's playing into storage.
 */
@Singleton
class RecordingManager @Inject constructor(
    private val storage: RecordingStorage,
    @ApplicationScope private val scope: CoroutineScope,
) {
    private val _active = MutableStateFlow<List<Active>>(emptyList())
    val active: StateFlow<List<Active>> = _active
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val events: SharedFlow<String> = _events

    private val _config = MutableStateFlow(RecordingConfig())
    val config: StateFlow<RecordingConfig> = _config

    private val json = Json { ignoreUnknownKeys = true }

    init {
        scope.launch { storage.config.collect { _config.value = it } }
    }

    /** A running recording: its live metadata plus how it was started and how to stop it. */
    class Active(meta: RecordingMeta, val job: Boolean) {
        val meta = MutableStateFlow(meta)
        @Volatile var stopRequested = false
        @Volatile var scopeJob: Job? = null
        internal fun update(fn: (RecordingMeta) -> RecordingMeta) { meta.value = fn(meta.value) }
    }

    /** What is being recorded: the channel and the title the file is named after. */
    class Request(val channel: Channel, val title: String)

    /** Press-to-record: from NOW, until [Stop to record]. */
    fun startManual(channel: ResolvedChannel, sourceUrl: String): RecordingMeta {
        val now = System.currentTimeMillis()
        val meta = RecordingMeta(
            channelId = channel.channel.id, playlistId = channel.playlistId ?: -1,
            channelName = channel.channel.name, title = channel.channel.name,
            logo = channel.channel.logoUrl, startedAt = now, endAt = now,
            status = RecordingStatus.RECORDING, scheduleId = -1,
        )
        val a = Active(meta, job = false)
        /**
         * The recording is listed before its job launches. run() removes it in its finally,
         * whatever the outcome.
         */
        _active.value = _active.value + a
        val req = Request(channel.channel, channel.channel.name)
        a.scopeJob = scope.launch { run(a, req, storage, sourceUrl) }
        return meta
    }

    fun startJob(job: RecordingMeta, req: Request, sourceUrl: String) {
        val a = Active(job, job = true)
        _active.value = _active.value + a
        a.scopeJob = scope.launch { run(a, req, storage, sourceUrl) }
    }

    /** User stop: flush, finalize, mark saved/incomplete/failed. */
    fun stop(a: Active) {
        // The flag is set before cancelling, so the loop and the post-attempt check treat it as a
        // user stop.
        a.stopRequested = true
        a.scopeJob?.cancel()
    }

    /** Marks a recording paused or resumed, keeping track of the time spent paused. */
    fun setPaused(a: Active, paused: Boolean) {
        val at = System.currentTimeMillis()
        a.update {
            // Only a running or paused recording changes state; a finished one is returned as it
            // is.
            if (it.status != RecordingStatus.RECORDING && it.status != RecordingStatus.PAUSED) return@update it
            it.copy(
                status = if (paused) RecordingStatus.PAUSED else RecordingStatus.RECORDING,
                pausedMillis = it.pausedMillis + if (!paused && it.pausedAt > 0) at - it.pausedAt else 0,
                pausedAt = if (paused) at else 0,
            )
        }
    }

    fun isPaused(a: Active) = a.meta.value.status == RecordingStatus.PAUSED

    /**
     * Only scheduled jobs have an end to move; manual recordings run until stopped. An endAt of
     * 60_000 with ms = 5_000 becomes 65_000.
     */
    fun fastForward(a: Active, ms: Long) { if (a.job) a.update { it.copy(endAt = it.endAt + ms) } }

    // Scheduled jobs end at their end time, manual recordings only when stopped.
    private fun until(a: Active) = if (a.job) a.meta.value.endAt else Long.MAX_VALUE

    /** The engine job: name the file, copy until the end (reconnecting), finalize the file at the end. */
    private suspend fun run(active: Active, req: Request, storage: RecordingStorage, firstUrl: String) {
        var isHls = firstUrl.contains(".m3u8", true)
        var copier = StreamCopier()
        val cursor = StreamCopier.HlsCursor()
        val ext = "ts"
        var sink: BufferedRecordingSink? = null
        var fileName: String? = null
        var sidecar: String? = null
        var sinkOpened = false
        var error = ""
        var committed = 0L
        var mediaCommitted = false
        var progressed = false
        var pendingFailure: String? = null
        var lastDataAt = System.currentTimeMillis()
        var missingSegments = 0
        var reconnectsAfterData = 0
        var persistedAtStart = 0L
        try {
            val base = withContext(Dispatchers.IO) {
                RecordingNames.reserve(storage, req.channel.name, req.title, active.meta.value.startedAt, ext)
            }
            fileName = "$base.$ext"
            // The sidecar is written before copying starts, so it exists for as long as the
            // recording file does.
            withContext(Dispatchers.IO) {
                storage.writeText("$base.json", json.encodeToString(RecordingMeta.serializer(), active.meta.value))
            }
            sidecar = "$base.json"

            val onBytes: (Int) -> Unit = { lastDataAt = System.currentTimeMillis() }
            var attempt = 0
            while (!active.stopRequested) {
                val until = until(active)
                if (until <= System.currentTimeMillis()) break
                // Each reconnect gets a fresh copier, but the same cursor. The cursor keeps HLS
                // position across attempts, and skipped segments are counted through
                // missingSegments.
                if (attempt > 0) copier = StreamCopier()
                val streamUrl = firstUrl
                isHls = streamUrl.contains(".m3u8", true)
                // HLS resumes right after the last whole segment; a progressive stream appends at the end.
                val s = BufferedRecordingSink(storage.openSink(fileName, sinkOpened, if (isHls) committed else -1L))
                sink = s
                sinkOpened = true
                persistedAtStart = s.persisted
                progressed = false
                pendingFailure = null
                try {
                    withContext(Dispatchers.IO) {
                        if (isHls) {
                            copier.copyHls(streamUrl, cursor, s, until, onBytes, { bytes: Long, media: Boolean ->
                                committed = bytes
                                if (media) {
                                    mediaCommitted = true
                                    progressed = true
                                    pendingFailure = null
                                    lastDataAt = System.currentTimeMillis()
                                }
                            }, { n: Int -> missingSegments += n })
                        } else {
                            copier.copyProgressive(streamUrl, s, until, onBytes)
                        }
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so stop() really ends the job; the finally blocks
                    // still run.
                    throw e
                } catch (e: Exception) {
                    pendingFailure = e.message ?: "Error"
                } finally {
                    // NonCancellable lets the close and byte count still run after stop() has
                    // cancelled the job. Without it the suspending work here would be skipped.
                    withContext(NonCancellable) {
                        sink?.let {
                            runCatching { it.close() }
                            // A progressive stream counts as progressed only if more bytes were
                            // persisted than when this attempt opened. For HLS, only a commit
                            // flagged as media sets it.
                            if (!isHls && it.persisted > persistedAtStart) progressed = true
                            val position = it.position
                            active.update { meta -> meta.copy(bytes = position) }
                        }
                    }
                }
                // Stopping or reaching the end time leaves before the progress check. A failure in
                // the final attempt then never becomes the recording's error.
                if (active.stopRequested || System.currentTimeMillis() >= until) break
                // A reconnect that gained nothing ends the recording.
                if (!progressed) {
                    error = pendingFailure ?: ""
                    break
                }
                if (!isHls) reconnectsAfterData++
                attempt++
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message ?: "Error"
        } finally {
            withContext(NonCancellable) {
                val closeError = runCatching { sink?.close() }.exceptionOrNull()
                // A close failure is reported only when nothing earlier already explains the
                // failure.
                if (closeError != null && error.isEmpty()) {
                    error = "couldn't finish writing: ${closeError.message}"
                }
                // If no sink was opened, this falls back to the last byte count stored in the
                // metadata.
                var bytes = sink?.position ?: active.meta.value.bytes
                val name = fileName
                if (isHls && name != null && sinkOpened) {
                    // Cut the file back to the last whole segment.
                    val trimError = runCatching { storage.openSink(name, true, committed).close() }.exceptionOrNull()
                    if (trimError == null) {
                        bytes = committed
                    } else if (error.isEmpty()) {
                        error = "couldn't trim a torn segment: ${trimError.message}"
                    }
                }
                // "Nothing was received" applies only when no other error was set. It covers an
                // empty file, or HLS where no commit was flagged as media.
                if (error.isEmpty() && (bytes == 0L || isHls && !mediaCommitted)) {
                    error = "nothing was received"
                }
                val gaps = if (isHls && missingSegments > 0) {
                    "$missingSegments segment${if (missingSegments == 1) "" else "s"} missing after a reconnect"
                } else if (!isHls && reconnectsAfterData > 0) {
                    "reconnected ${if (reconnectsAfterData == 1) "once" else "$reconnectsAfterData times"}, footage missing there"
                } else {
                    null
                }
                // Gaps fill the empty error, so complete becomes false, yet the event still
                // reports a save. For example, missingSegments = 3 gives "3 segments missing after
                // a reconnect".
                val savedWithGaps = error.isEmpty() && gaps != null
                if (savedWithGaps) error = gaps!!
                val meta = active.meta.value.copy(
                    endedAt = System.currentTimeMillis(),
                    bytes = bytes,
                    complete = error.isEmpty(),
                    error = error,
                )
                active.update { meta }
                var writeError: Throwable? = null
                sidecar?.let { path ->
                    writeError = runCatching {
                        storage.writeText(path, json.encodeToString(RecordingMeta.serializer(), meta))
                    }.exceptionOrNull()
                }
                // If the final write fails, the sidecar is deleted so the copy written at start,
                // still saying RECORDING, isn't left behind.
                if (writeError != null) {
                    sidecar?.let { path -> runCatching { storage.delete(path) } }
                }
                _active.update { it - active }
                val message = if (error.isNotEmpty() && !savedWithGaps) {
                    "Recording failed: ${meta.title} ($error)"
                } else {
                    buildString {
                        append(
                            if (savedWithGaps) "Recording saved with gaps: ${meta.title} ($error)"
                            else "Recording saved: ${meta.title}"
                        )
                        writeError?.let { append(", but its details couldn't be written (${it.message})") }
                    }
                }
                // tryEmit never suspends inside the finally. The message is lost if nobody
                // collects, or if the 8-slot buffer is full.
                _events.tryEmit(message)
            }
        }
    }
}
