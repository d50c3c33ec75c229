/*
 * Binds a manager, its active recording and a storage, so invoking this object hands both to the
 * manager's run.
 */
package com.solrivia.app.data.recordings

/** Runs one started recording. */
internal class RunActiveRecording(
    private val manager: RecordingManager,
    private val active: RecordingManager.Active,
    private val storage: RecordingStorage,
) {
    suspend operator fun invoke() {
        manager.run(active, storage)
    }
}
