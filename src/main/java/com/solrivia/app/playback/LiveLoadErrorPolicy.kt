package com.solrivia.app.playback

import androidx.media3.common.C
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * Load error policy for live playback: HTML pages and refused 4xx responses (other than 404 and
 * 408) fail at once, 401 and 403 get one quick retry, and other errors are retried a few times.
 */
class LiveLoadErrorPolicy : DefaultLoadErrorHandlingPolicy() {
    companion object {
        const val LINE_LIMIT_RETRY_MS: Long = 2_000
        const val RETRY_GAP_MS: Long = 3_000
        const val MAX_RETRIES: Int = 2
    }

    /**
     * The status may be wrapped, so the whole cause chain is searched.
     */
    private fun LoadErrorHandlingPolicy.LoadErrorInfo.responseCode(): Int? =
        generateSequence<Throwable>(exception) { it.cause }
            .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
            .firstOrNull()?.responseCode

    private fun refused(code: Int?): Boolean = code != null && code in 400..499 && code != 404 && code != 408

    private fun lineLimit(code: Int?): Boolean = code == 401 || code == 403

    override fun getMinimumLoadableRetryCount(dataType: Int): Int = MAX_RETRIES

    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        if (loadErrorInfo.exception.hasHtmlMediaResponse()) {
            return C.TIME_UNSET
        }
        val code = loadErrorInfo.responseCode()
        return when {
            // Checked before refused, which also covers 401 and 403. errorCount includes the
            // current error, so only the first failure gets the 2 s retry.
            lineLimit(code) ->
                if (loadErrorInfo.errorCount <= MAX_RETRIES - 1) LINE_LIMIT_RETRY_MS else C.TIME_UNSET
            refused(code) -> C.TIME_UNSET
            // Without an HTTP status, the base policy decides whether the error is retryable.
            code == null && super.getRetryDelayMsFor(loadErrorInfo) == C.TIME_UNSET -> C.TIME_UNSET
            // A fixed 3 s gap replaces the base delay; at errorCount 3 it gives up, so at most two
            // retries.
            loadErrorInfo.errorCount <= MAX_RETRIES -> RETRY_GAP_MS
            else -> C.TIME_UNSET
        }
    }

    // No fallback for HTML pages or refused requests.
    override fun getFallbackSelectionFor(
        fallbackOptions: LoadErrorHandlingPolicy.FallbackOptions,
        loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo,
    ): LoadErrorHandlingPolicy.FallbackSelection? {
        if (loadErrorInfo.exception.hasHtmlMediaResponse()) {
            return null
        }
        // 401 and 403 count as refused here, so they never fall back even though retried.
        return if (refused(loadErrorInfo.responseCode())) null
        else super.getFallbackSelectionFor(fallbackOptions, loadErrorInfo)
    }
}
