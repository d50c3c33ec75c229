package com.solrivia.app.data.recordings

import com.solrivia.app.data.live.LiveSource
import java.io.IOException
import kotlin.jvm.internal.Ref

/**
 * Resolves an upstream URL when none is known yet, then, on a fresh start only,
 * decides whether the stream is HLS and probes whether it is fMP4.
 */
internal class StreamUrlResolver(
    private val url: Ref.ObjectRef<String>,
    private val manager: RecordingManager,
    private val source: LiveSource,
    private val request: RecordingManager.Request,
    private val failures: Ref.IntRef,
    private val copier: Ref.ObjectRef<StreamCopier>,
    private val fileName: Ref.ObjectRef<String>,
    private val isHls: Ref.BooleanRef,
    private val fmp4: Ref.BooleanRef,
    private val cursor: StreamCopier.HlsCursor,
) {
    suspend operator fun invoke(): String {
        // A stored URL is reused as is. Otherwise resolveUrl gets the failure count, and a null
        // result throws IOException.
        val u =
            url.element
                ?: (manager.resolveUrl(source, request.channel, failures.element)
                    ?: throw IOException("No stream URL for this channel"))
        // A new copier is built and published on every call, even when the URL is reused.
        val c = StreamCopier(source.playbackHttp(manager.http))
        copier.element = c
        url.element = u
        // The container is only detected when no file name has been chosen yet.
        if (fileName.element == null) {
            isHls.element = source.liveIsHls || manager.looksHls(u)
            if (isHls.element) {
                fmp4.element = c.probeHls(u, cursor)
            } else {
                // Non-HLS streams are never probed, so fmp4 is cleared here.
                fmp4.element = false
            }
        }
        return u
    }
}
