/*
 * Turns subtitle failures into the messages users see: forCode handles HTTP status codes and
 * forError handles thrown exceptions, testing the most specific cases first.
 */
package com.solrivia.app.data.emby

import java.io.IOException
import java.io.InterruptedIOException

/**
 * User-facing wording for subtitle failures.
 */
object EmbySubtitleErrors {

    const val STALE = "The server refused the subtitle request. Try again."
    const val TOO_LARGE = "The subtitle file is too large."
    const val EMPTY = "The subtitle file is empty."
    const val SAVE_FAILED = "Couldn't save the subtitles on this device."

    fun forCode(code: Int): String =
        when (code) {
            401 -> "Emby signed this device out. " +
                "Sign in to Emby again in Settings > Accounts, or ask your provider for a new activation code."
            404 -> "The server has no such subtitle."
            in 300..399 -> "The server redirected the subtitle request."
            else -> "The server answered HTTP $code."
        }

    fun forError(e: Throwable): String =
        when {
            // InterruptedIOException is a subclass of IOException, so this timeout check must come
            // before the general IOException branch.
            e is InterruptedIOException -> "The server took too long to prepare the subtitles."
            EmbyTls.isCertificateFailure(e) -> "The server's certificate is not trusted."
            // Anything that is not an IOException falls through to SAVE_FAILED.
            e is IOException -> "Couldn't reach the server."
            else -> SAVE_FAILED
        }
}
