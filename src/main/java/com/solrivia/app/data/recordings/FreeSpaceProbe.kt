package com.solrivia.app.data.recordings

/** Reads free space on the recording storage and probes that it is writable. */
internal class FreeSpaceProbe(
    private val storage: RecordingStorage,
) {
    suspend operator fun invoke(): Long {
        // Read before probing, and returned only once probeWritable completes normally.
        val freeBytes = storage.freeBytes()
        storage.probeWritable()
        return freeBytes
    }
}
