package com.solrivia.app.ui.live

import androidx.media3.common.C
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/** Load-error policy for multiview tiles: no retry and no fallback while [allowed] is false or
 *  when the failure's HTTP response code is in TILE_REFUSED_HTTP; otherwise the default policy
 *  applies, stopping once the retry count for the data type (progressive-live when
 *  [progressiveLive]) is exceeded. */
internal class TileLoadErrorPolicy(
    private val progressiveLive: Boolean = false,
    private val allowed: () -> Boolean,
) : DefaultLoadErrorHandlingPolicy() {
    /**
     * With progressiveLive, every data type uses the progressive-live retry count instead of its
     * own.
     */
    private fun limit(dataType: Int) =
        getMinimumLoadableRetryCount(if (progressiveLive) C.DATA_TYPE_MEDIA_PROGRESSIVE_LIVE else dataType)

    /**
     * Walks the whole cause chain, so a wrapped HTTP error still counts. Only the first one found
     * is checked.
     */
    private fun LoadErrorHandlingPolicy.LoadErrorInfo.alreadyRefused(): Boolean =
        generateSequence<Throwable>(exception) { it.cause }
            .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
            .firstOrNull()?.responseCode in TILE_REFUSED_HTTP

    /**
     * C.TIME_UNSET means no retry. With a limit of 3, errors 1–3 may retry and the 4th stops.
     * allowed() is read on each error.
     */
    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long =
        if (!allowed() || loadErrorInfo.alreadyRefused() ||
            loadErrorInfo.errorCount > limit(loadErrorInfo.mediaLoadData.dataType)
        ) C.TIME_UNSET
        else super.getRetryDelayMsFor(loadErrorInfo)

    /**
     * Disallowed or refused tiles never fall back to another track or location.
     */
    override fun getFallbackSelectionFor(
        fallbackOptions: LoadErrorHandlingPolicy.FallbackOptions,
        loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo,
    ): LoadErrorHandlingPolicy.FallbackSelection? =
        if (!allowed() || loadErrorInfo.alreadyRefused()) null
        else super.getFallbackSelectionFor(fallbackOptions, loadErrorInfo)
}
