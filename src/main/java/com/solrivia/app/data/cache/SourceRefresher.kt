/*
 * Merges overlapping refresh requests into one shared coroutine: the first caller runs bumpHome,
 * sets running and creates the job, while later callers await that same job. When the job
 * completes, a handler holding the same lock clears inFlight and resets running.
 */
package com.solrivia.app.data.cache

import android.util.Log
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SourceRefresher(
    private val scope: CoroutineScope,
    private val bumpHome: () -> Unit,
    private val clearGuides: suspend () -> Unit,
    private val onFailure: (Throwable) -> Unit = { Log.w("SourceRefresher", "refresh failed", it) },
    private val context: CoroutineContext = EmptyCoroutineContext,
) {
    private val lock = Any()
    private var inFlight: Deferred<Unit>? = null
    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running.asStateFlow()

    suspend fun refreshAll() {
        val job = synchronized(lock) {
            // An existing job is reused, so duplicate calls run bumpHome and clearGuides only once
            // per refresh.
            inFlight ?: run {
                bumpHome()
                _running.value = true
                // The job is started lazily, so its body runs only after the lock is left, through
                // job.start below.
                scope.async(context, start = CoroutineStart.LAZY) {
                    try {
                        clearGuides()
                    } catch (ce: CancellationException) {
                        // Cancellation is rethrown so the job ends cancelled instead of being
                        // passed to onFailure.
                        throw ce
                    } catch (e: Exception) {
                        onFailure(e)
                    }
                }.also { created ->
                    inFlight = created
                    created.invokeOnCompletion {
                        synchronized(lock) {
                            if (inFlight === created) {
                                inFlight = null
                                _running.value = false
                            }
                        }
                    }
                }
            }
        }
        // start does nothing on a job that has already started, so every caller sharing the job
        // can call it.
        job.start()
        job.await()
    }

    suspend fun awaitIdle() {
        val job = synchronized(lock) { inFlight }
        job?.join()
    }
}
