package com.solrivia.app.data.recordings

/** Deleting a recording touches three independent stores (the media file, its metadata
 * sidecar, and the watch-tail bookmark), and none is rolled back when another fails.
 * The result reports which side effects did NOT happen so the caller can surface it — or at
 * least log it — instead of claiming a clean delete over a store it actually couldn't clean. */
data class RecordingDeletionResult(
    /** False iff a sidecar was given but deleting it failed — an orphan. */
    val sidecarRemoved: Boolean,
    /** False iff removing the bookmark failed, leaving a stale resume point pointing at a
     * file that no longer exists. Observable rather than swallowed. */
    val bookmarkRemoved: Boolean,
) {
    /**
     * A recording without a sidecar is complete once its bookmark is gone; a null sidecar with a
     * failed bookmark removal gives false.
     */
    val cleanupComplete: Boolean get() = sidecarRemoved && bookmarkRemoved
}
