package com.solrivia.app.data.recordings

import kotlin.jvm.internal.Ref

/**
 * Opens the recording's sink and marks it as opened. An HLS recording passes the
 * [committed] byte offset to the storage; any other recording passes -1.
 */
internal class RecordingSinkOpener(
    private val storage: RecordingStorage,
    private val name: String,
    private val sinkOpened: Ref.BooleanRef,
    private val isHls: Ref.BooleanRef,
    private val committed: Ref.LongRef,
    private val sinkRef: Ref.ObjectRef<BufferedRecordingSink>,
) {
    suspend operator fun invoke(): BufferedRecordingSink {
        // sinkOpened is read before it is set below, so the first open passes false and every
        // later open passes true.
        val sink =
            BufferedRecordingSink(
                storage.openSink(name, sinkOpened.element, if (isHls.element) committed.element else -1L),
            )
        sinkRef.element = sink
        sinkOpened.element = true
        return sink
    }
}
