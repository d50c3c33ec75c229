/*
 * Suspends until the lifecycle is at least RESUMED, returning at once if it already is.
 */
package com.solrivia.app.ui.details

import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.flow.first

suspend fun awaitResumed(lifecycle: Lifecycle): Lifecycle.State {
    return lifecycle.currentStateFlow.first { it.isAtLeast(Lifecycle.State.RESUMED) }
}
