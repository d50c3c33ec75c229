/*
 * Returns false on cancellation so it is not retried; otherwise waits one second, then returns
 * true.
 */
package com.solrivia.app.ui.library

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

private suspend fun xtHidesRetry(cause: Throwable): Boolean {
    if (cause is CancellationException) return false
    delay(1_000)
    return true
}
