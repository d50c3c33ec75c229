package com.solrivia.app.ui.setup

/** Runs [block] to completion. */
internal suspend fun runBlock(block: suspend () -> Unit) {
    // Any exception thrown by block propagates to the caller unchanged.
    block()
}
