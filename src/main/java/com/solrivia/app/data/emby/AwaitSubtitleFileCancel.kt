/*
 * Cancels the wrapped OkHttp call when invoked; the cause is ignored and any exception thrown by
 * cancel is swallowed.
 */
package com.solrivia.app.data.emby

import okhttp3.Call

internal class AwaitSubtitleFileCancel(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        runCatching { call.cancel() }
    }
}
