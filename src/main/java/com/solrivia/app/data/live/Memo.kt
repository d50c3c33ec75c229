package com.solrivia.app.data.live

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A single-flight lazy cache: the first caller runs [load] and stores the value; later callers get
 * the cached value or join the load already in flight instead of starting another one.
 * Load failures are NOT cached (the next caller retries).
 */
internal class Memo<T>(private val scope: CoroutineScope, private val load: suspend () -> T) {
    /**
     * Read without the lock as a fast path. Null means "not loaded", so a load that yields null is
     * never cached and runs again.
     */
    @Volatile private var value: T? = null
    private var inflight: Deferred<T>? = null
    private val mutex = Mutex()
    fun peek(): T? = value
    suspend fun get(): T {
        value?.let { return it }
        val d = mutex.withLock {
            // Checked again under the lock: another caller may have stored the value while this
            // one waited.
            value?.let { return it }
            (inflight?.takeIf { !it.isCancelled }
                ?: scope.async {
                    // Stored inside the shared load itself, so every waiter and peek() see it once
                    // any await returns.
                    val v = load(); value = v; v
                }.also { inflight = it })
        }
        return try {
            d.await()
        } catch (e: Throwable) {
            // Only a finished (failed) load clears the slot, so the next caller starts a clean
            // fetch; a caller that merely stopped waiting leaves the shared load running.
            if (d.isCompleted) {
                withContext(NonCancellable) {
                    // The identity check keeps a newer load, started after this one failed, from
                    // being dropped.
                    mutex.withLock { if (inflight === d) inflight = null }
                }
            }
            throw e
        }
    }
}
