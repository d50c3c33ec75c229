/*
 * Helpers that wrap caller-supplied callbacks for EPG reminder notifications, navigation, timed
 * wake work, retry scheduling and opening reminders. Each one turns thrown errors into results,
 * retries or reports. The suspending helpers rethrow cancellation so that coroutine cancellation
 * still stops the work, and they absorb other exceptions. Every side effect arrives as a lambda,
 * so these functions keep no state of their own.
 */
package com.solrivia.app.data.reminders

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

internal fun postEpgNotification(allowed: () -> Boolean, post: () -> Unit): EpgNotificationResult =
    try {
        if (!allowed()) {
            EpgNotificationResult.BLOCKED
        } else {
            post()
            EpgNotificationResult.POSTED
        }
    } catch (_: SecurityException) {
        // A SecurityException counts as blocked only when a recheck now reports permission gone.
        // If the recheck itself throws, it is treated as still allowed, which gives FAILED.
        val stillAllowed = try {
            allowed()
        } catch (_: Throwable) {
            true
        }
        if (stillAllowed) {
            EpgNotificationResult.FAILED
        } else {
            EpgNotificationResult.BLOCKED
        }
    } catch (_: Exception) {
        EpgNotificationResult.FAILED
    }

/** Returns only after complete or failure succeeds; failures wait and retry. */
internal suspend fun completeEpgNavigation(
    navigate: suspend () -> Boolean,
    complete: suspend () -> Unit,
    failure: suspend () -> Unit,
    retryWait: suspend () -> Unit = { delay(5_000) },
) {
    var navigated: Boolean? = null
    // Null means navigate has not yet returned. Each exception waits and tries again, so this loop
    // ends only on a Boolean result or on cancellation.
    while (navigated == null) {
        try {
            navigated = navigate()
        } catch (failure: CancellationException) {
            throw failure
        } catch (_: Exception) {
            retryWait()
        }
    }
    while (true) {
        try {
            if (navigated == true) complete() else failure()
            break
        } catch (failure: CancellationException) {
            throw failure
        } catch (_: Exception) {
            retryWait()
        }
    }
}

/**
 * Runs the work under a timeout; a timeout or failure triggers retry, and
 * finish always runs once.
 */
internal suspend fun runEpgReminderWake(
    timeoutMs: Long = 8_000L,
    work: suspend () -> Unit,
    retry: () -> Unit,
    finish: () -> Unit,
) {
    try {
        val completed = try {
            // A timeout yields null, so the == true check maps it to false and triggers retry.
            withTimeoutOrNull<Boolean>(timeoutMs) {
                work()
                true
            } == true
        } catch (failure: CancellationException) {
            throw failure
        } catch (_: Exception) {
            false
        }
        if (!completed) retry()
    } finally {
        finish()
    }
}

internal fun nextEpgWakeRetry(attempt: Int, nowMs: Long): Long? =
    if (attempt !in 0 until 3) null else nowMs + 5 * 60_000L

/**
 * Opens a reminder and consumes it when tuned or unavailable; a not-due
 * result or a failure is reported without consuming.
 */
internal suspend fun openEpgReminder(
    id: String,
    watch: suspend (String) -> EpgReminderOpenResult,
    consume: () -> Unit,
    failed: () -> Unit,
    unavailable: () -> Unit,
) {
    val result = try {
        watch(id)
    } catch (failure: CancellationException) {
        throw failure
    } catch (_: Exception) {
        // Report the failure and leave the reminder unconsumed.
        failed()
        return
    }
    when (result) {
        EpgReminderOpenResult.TUNED -> consume()
        EpgReminderOpenResult.NOT_DUE -> failed()
        EpgReminderOpenResult.UNAVAILABLE -> {
            consume()
            unavailable()
        }
    }
}
