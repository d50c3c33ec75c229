/*
 * Runs one Emby re-sign-in at a time and publishes its progress and outcome as state flows. start
 * sets busy, calls signInAgain in the given scope, and stores the outcome only if clearResult has
 * not run since the request began. A generation counter guarded by lock decides this. Any auth
 * state that is not signed out clears the result.
 */
package com.solrivia.app.data.emby

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class EmbySignInAgain(
    private val scope: CoroutineScope,
    private val emby: EmbyClient
) {
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _result = MutableStateFlow<EmbyReSignInResult?>(null)
    val result: StateFlow<EmbyReSignInResult?> = _result.asStateFlow()

    private val lock = Any()
    private var generation = 0

    init {
        scope.launch {
            emby.authState.collect { state ->
                if (!state.signedOut) {
                    clearResult()
                }
            }
        }
    }

    fun start() {
        // compareAndSet turns a call made while a request is running into a no-op, so requests
        // never overlap.
        if (!_busy.compareAndSet(false, true)) return

        _result.value = null
        val requestGeneration =
            synchronized(lock) {
                generation
            }
        scope.launch {
            try {
                val outcome =
                    try {
                        emby.signInAgain()
                    } catch (error: CancellationException) {
                        // Rethrown so that cancelling the scope stops the request instead of
                        // recording ServerError.
                        throw error
                    } catch (_: Exception) {
                        // Any other failure is reported as a server error.
                        EmbyReSignInResult.ServerError
                    }
                // A result from a cleared generation is discarded.
                synchronized(lock) {
                    if (generation == requestGeneration) {
                        _result.value = outcome
                    }
                }
            } finally {
                // Kept in finally so busy resets even after cancellation.
                _busy.value = false
            }
        }
    }

    fun clearResult() {
        synchronized(lock) {
            generation++
            _result.value = null
        }
    }
}
