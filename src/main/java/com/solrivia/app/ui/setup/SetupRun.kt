package com.solrivia.app.ui.setup

import com.solrivia.app.core.Outcome
import com.solrivia.app.core.outcomeOf
import com.solrivia.app.data.diag.DiagLog

/**
 * Runs one setup attempt: marks busy, clears prior error and status, and renders any failure from
 * the shared error envelope into the screen's error state.
 */
private suspend fun SetupViewModel.runSetup(block: suspend () -> Unit) {
    busy = true
    // Cleared before running so a successful attempt never shows the previous attempt's error or
    // status.
    error = null
    status = null
    val result = outcomeOf { runBlock(block) }
    when (result) {
        is Outcome.Ok -> Unit
        is Outcome.Err -> {
            // The full cause chain goes to the diagnostics log; the screen shows only the message.
            result.cause?.let { cause ->
                runCatching { DiagLog.i("Setup", "setup failed: ${failureChain(cause)}") }
            }
            // Set only on failure; an Ok result leaves error null.
            error = result.message
        }
    }
    busy = false
}
